/*
 * Hosts the whole Compose UI in one activity and switches between the sign-in screen and the main
 * navigation on a remembered signed-in flag. The flag starts from Repo.isSignedIn(). AuthScreen
 * sets it true, and AppNav's sign-out callback clears the Repo session before setting it false.
 * Each flip restarts a keyed effect that, when signed in, touches the profile, asks for
 * notification permission and saves the push token.
 */
package ai.obrerel.app

import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.AppNav
import ai.obrerel.app.ui.screens.AuthScreen
import ai.obrerel.app.ui.theme.ObrerelTheme
import ai.obrerel.app.ui.theme.ThemeColors
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

/**
 * The single activity. It draws edge to edge and hosts [AppRoot] on a
 * full-screen surface inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ObrerelTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = ThemeColors.ground,
                ) {
                    AppRoot()
                }
            }
        }
    }
}

@Composable
private fun AppRoot() {
    // remember keeps this flag only across recompositions, so a recreated activity reads it again
    // from Repo.isSignedIn().
    var signedIn by remember { mutableStateOf(Repo.isSignedIn()) }

    // On sign-in: profile ping + notification permission + FCM token.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The launcher must be registered during composition rather than inside the effect, and
    // because its result is ignored a denial changes nothing.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is ignored */ }

    // Keyed on signedIn, so the effect is cancelled and relaunched on every flip, and the early
    // return makes a sign-out run nothing.
    LaunchedEffect(signedIn) {
        if (!signedIn) return@LaunchedEffect
        Repo.touchProfile()
        // Android 13+ notification permission prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        scope.launch {
            // runCatching covers only getInstance() and attaching the listener, and a failed token
            // task never calls a success listener, so no token is saved.
            runCatching {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    scope.launch { Repo.savePushToken(token) }
                }
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(ThemeColors.ground)
    , contentAlignment = Alignment.TopStart) {
        if (!signedIn) {
            AuthScreen(onSignedIn = { signedIn = true })
        } else {
            // The session is cleared in Repo before the flag flips, so the next composition shows
            // AuthScreen.
            AppNav(onSignedOut = {
                Repo.signOut()
                signedIn = false
            })
        }
    }
}
