package ai.obrerel.app

import ai.obrerel.app.ui.theme.ObrerelTheme
import ai.obrerel.app.ui.theme.ThemeColors
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

/**
 * The single activity. It draws edge to edge and hosts [AppRoot] on a
 * full-screen surface inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composed frame is already laid out behind the
        // system bars.
        enableEdgeToEdge()
        setContent {
            ObrerelTheme {
                // Full-size so the ground colour also fills the area behind the bars.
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
