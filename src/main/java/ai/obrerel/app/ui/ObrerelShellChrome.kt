package ai.obrerel.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ObrerelShell top bar — the sign-out handler passed to TopBar is this same
 * onSignedOut.
 */
@Composable
internal fun ObrerelShellChrome(
    hideChrome: Boolean,
    scope: CoroutineScope,
    drawer: DrawerState,
    onNavigate: (Dest) -> Unit,
    onSignedOut: () -> Unit,
) {
    // When hideChrome is true, no top bar is composed. drawer.open() suspends, so it is launched
    // in scope.
    if (!hideChrome) TopBar(
        onShowDrawer = { scope.launch { drawer.open() } },
        onOpenSettings = { onNavigate(Dest.Settings) },
        onSignOut = onSignedOut,
    )
}
