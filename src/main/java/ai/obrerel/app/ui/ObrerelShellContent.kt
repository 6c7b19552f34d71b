/*
 * Builds the shell's drawer content and its main body, sharing one CoroutineScope and DrawerState.
 * The drawer content passes the current agent and molg lists to Rail and wraps every Rail action
 * so that it first launches a drawer close and then calls the caller's callback. That close is
 * launched, not awaited, so navigation starts while the drawer is still animating shut. The body
 * is a Scaffold whose top bar is ObrerelShellChrome, which draws nothing when hideChrome is true.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Meter
import ai.obrerel.app.data.Molg
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ObrerelShell drawer content: the Rail, with each action routed
 * through the drawer (close the drawer, then act).
 */
@Composable
internal fun ObrerelShellDrawerContent(
    agentsState: State<List<Agent>>,
    molgsState: State<List<Molg>>,
    meter: Meter,
    current: Dest,
    scope: CoroutineScope,
    drawer: DrawerState,
    onNavigate: (Dest) -> Unit,
    onNewAgent: () -> Unit,
    onOpenAgent: (Agent) -> Unit,
    onOpenMolg: (Molg) -> Unit,
) {
    // Reading the State values here ties this composable to both lists, so new agents or molgs
    // recompose the Rail.
    val agents = agentsState.value
    val molgs = molgsState.value
    Rail(
        agents = agents,
        molgs = molgs,
        meter = meter,
        current = current,
        onClose = {
            scope.launch { drawer.close() }
        },
        onNewAgent = {
            scope.launch { drawer.close() }
            onNewAgent()
        },
        onOpenAgent = { a ->
            scope.launch { drawer.close() }
            onOpenAgent(a)
        },
        onOpenMolg = { m ->
            scope.launch { drawer.close() }
            onOpenMolg(m)
        },
        onNavigate = { d ->
            scope.launch { drawer.close() }
            onNavigate(d)
        },
    )
}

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
    // The caller's content gets Scaffold's PaddingValues and must apply them to keep clear of the
    // top bar.
    Scaffold(
        topBar = {
            ObrerelShellChrome(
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
