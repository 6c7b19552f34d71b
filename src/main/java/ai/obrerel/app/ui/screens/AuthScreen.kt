/*
 * Renders the sign-in and account-creation screen as one composable whose remembered local state
 * holds the mode, both fields, a busy flag and an error message. The main button runs submit(),
 * which checks the input and then calls Repo in a coroutine. On success it hands control to
 * onSignedIn; on failure it turns the exception text into a short message. The guest button takes
 * the same path through guest(). fieldColors() gives both text fields the same colours.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.BotAvatar
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Sign in / create account. The same credentials work on the web app.
 */
@Composable
fun AuthScreen(onSignedIn: () -> Unit) {
    // False shows the sign-in wording. Toggling it changes the button label, subtitle and toggle
    // text, and picks Repo.signUp or Repo.signIn in submit().
    var isSignUp by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Stays true while a Repo call is in flight. It disables both buttons, swaps the main label
    // for a spinner, and makes submit() and guest() return early, so a second tap cannot start a
    // second call.
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line. It is cleared by any edit to either field, by the mode toggle and
    // at the start of each call.
    var error by remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are tied to this composable, so they are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Validates the input, then runs one account call and routes the outcome either to onSignedIn
    // or to the error text.
    fun submit() {
        if (busy) return
        // Only a local check: the email just needs to be non-blank, and the password needs at
        // least 6 characters. For example, "abc12" has length 5 and is rejected here without any
        // network call, while a 6-character password passes on to Repo.
        if (email.isBlank() || password.length < 6) {
            error = "Enter an email and a password of at least 6 characters."
            return
        }
        // These are set before launch so the UI shows the spinner on the next frame and any
        // earlier message disappears.
        busy = true; error = null
        scope.launch {
            // Any exception thrown by the Repo call is captured as a failed Result instead of
            // escaping the coroutine.
            val result = runCatching {
                if (isSignUp) Repo.signUp(email, password) else Repo.signIn(email, password)
            }
            // The busy flag is cleared before either branch runs, so it is reset on success and
            // failure alike.
            busy = false
            result.fold(
                onSuccess = { onSignedIn() },
                onFailure = {
                    val msg = it.message ?: "Something went wrong."
                    error = when {
                        // The when picks the first matching branch, so the order matters. For
                        // example, a message containing both "already in use" and "network" shows
                        // the account-exists text, because that branch comes first.
                        msg.contains("password is invalid", ignoreCase = true) ||
                            msg.contains("INVALID_LOGIN", ignoreCase = true) -> "Wrong email or password."
                        msg.contains("no user record", ignoreCase = true) -> "No account with that email."
                        msg.contains("already in use", ignoreCase = true) -> "An account with that email already exists."
                        msg.contains("badly formatted", ignoreCase = true) -> "That email doesn't look right."
                        // Any message that reaches the else branch is shown raw, cut to its first
                        // 140 characters. A 300-character message shows only its opening 140.
                        msg.contains("network", ignoreCase = true) -> "No connection. Check your signal and try again."
                        else -> msg.take(140)
                    }
                },
            )
        }
    }

    // Signs in as a guest, then into the app.
    fun guest() {
        // Uses the same busy guard as submit(). No field check is done, because the guest path
        // needs neither email nor password.
        if (busy) return
        busy = true; error = null
        scope.launch {
            // Only the "network" case gets its own wording here. Every other failure shows its
            // message cut to 140 characters, as in submit().
            val result = runCatching { Repo.signInAsGuest() }
            busy = false
            result.fold(
                onSuccess = { onSignedIn() },
                onFailure = {
                    val msg = it.message ?: "Something went wrong."
                    error = if (msg.contains("network", ignoreCase = true)) "No connection. Check your signal and try again."
                    else msg.take(140)
                },
            )
        }
    }

    // The Box fills the screen with the ground colour behind the scrollable column.
    Box(
        Modifier
            .fillMaxSize()
            .background(ThemeColors.ground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Vertical scrolling keeps the form reachable when the keyboard or a small screen leaves
        // too little height. The 48dp spacers at the top and bottom keep the content off the
        // edges.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            BotAvatar("orbit", "sea", size = 68.dp, modifier = Modifier.size(68.dp))
            Spacer(Modifier.height(18.dp))
            Text("lumen", color = ThemeColors.ink, style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(6.dp))
            Text(
                if (isSignUp) "Create your account" else "Welcome back",
                color = ThemeColors.dim,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(28.dp))
            // The email keyboard's Next action moves focus onward. Editing clears any error shown.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(12.dp))
            // PasswordVisualTransformation masks only what is displayed. The password state still
            // holds the plain text that is sent to Repo.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                colors = fieldColors(),
            )

            // The spacer and message are composed only while an error exists, so the layout closes
            // up when it is null.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(20.dp))
            Button(
                onClick = { submit() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeColors.accent,
                    contentColor = ThemeColors.accentInk,
                ),
            ) {
                // The spinner replaces the label for as long as busy is true. The button is also
                // disabled during that time, so it cannot be tapped.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ThemeColors.accentInk,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        if (isSignUp) "Create account" else "Sign in",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            // Switching mode clears the error, so a message from one mode does not linger in the
            // other. The typed email and password are kept.
            TextButton(onClick = { isSignUp = !isSignUp; error = null }) {
                Text(
                    if (isSignUp) "I already have an account" else "Create an account",
                    color = ThemeColors.dim,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Guest entry, set below the account form.
            Spacer(Modifier.height(18.dp))
            // Each divider has weight 1f, so the two share the width left after the padded "OR"
            // label equally.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(
                    modifier = Modifier.weight(1f),
                    color = ThemeColors.lineSoft,
                )
                Text(
                    "OR", color = ThemeColors.faint, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, letterSpacing = 1.2.sp,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                HorizontalDivider(
                    modifier = Modifier.weight(1f),
                    color = ThemeColors.lineSoft,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Guest entry is disabled while busy, like the main button, so a guest call and an
            // account call cannot overlap.
            OutlinedButton(
                onClick = { guest() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !busy,
                border = BorderStroke(1.dp, ThemeColors.line),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.ink),
            ) {
                Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = ThemeColors.mint)
                Spacer(Modifier.width(8.dp))
                Text("Try for free")
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "A few example tasks. No setup, no card.",
                color = ThemeColors.faint,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )

            Spacer(Modifier.height(24.dp))
            Text(
                "Your account works here and on lumen.example — same agents, same runs.",
                color = ThemeColors.faint,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // Bottom spacer matching the top one, so scrolled content does not end flush against
            // the screen edge.
            Spacer(Modifier.height(48.dp))
        }
    }
}

/**
 * Shared colours for both text fields. The panel container is drawn at 35% alpha when focused and
 * 20% when not, so the focused field reads slightly more solid.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ThemeColors.ink,
    unfocusedTextColor = ThemeColors.ink,
    focusedBorderColor = ThemeColors.accent,
    unfocusedBorderColor = ThemeColors.line,
    focusedLabelColor = ThemeColors.accent,
    unfocusedLabelColor = ThemeColors.faint,
    cursorColor = ThemeColors.accent,
    focusedContainerColor = ThemeColors.panel.copy(alpha = 0.35f),
    unfocusedContainerColor = ThemeColors.panel.copy(alpha = 0.2f),
)
