package ai.obrerel.app.ui

import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

/**
 * ObrerelShell's body — the Scaffold that wraps a top bar and the routed
 * content.
 */
@Composable
internal fun ObrerelShellContent(
    drawer: DrawerState,
    hideChrome: Boolean,
    scope: CoroutineScope,
    onNavigate: (Dest) -> Unit,
    onSignedOut: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Content receives the Scaffold's inner padding, which includes the top bar's height, and must
    // apply it to avoid drawing under the bar. hideChrome reaches only the top bar.
    Scaffold(
        topBar = {
            ObrerelShellTopBar(
                drawer = drawer,
                hideChrome = hideChrome,
                scope = scope,
                onNavigate = onNavigate,
                onSignedOut = onSignedOut,
            )
        },
        containerColor = ThemeColors.ground,
        content = content,
    )
}
