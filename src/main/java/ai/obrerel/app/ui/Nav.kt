package ai.obrerel.app.ui

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Molg
import ai.obrerel.app.data.Repo
import ai.obrerel.app.data.Template
import ai.obrerel.app.ui.screens.ActivityScreen
import ai.obrerel.app.ui.screens.AgentScreen
import ai.obrerel.app.ui.screens.GeneralScreen
import ai.obrerel.app.ui.screens.HomeScreen
import ai.obrerel.app.ui.screens.IdentitiesScreen
import ai.obrerel.app.ui.screens.OnboardScreen
import ai.obrerel.app.ui.screens.SettingsScreen
import ai.obrerel.app.ui.screens.TemplatesScreen
import ai.obrerel.app.ui.screens.hasOnboarded

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// The signed-in shell. Dashboard destinations render inside the shell; the agent
// flows (templates / configure / edit) replace it full-screen.
@Composable
fun AppNav(onSignedOut: () -> Unit) {
    // Held with remember, not rememberSaveable, so the app returns to Home when the activity is
    // recreated.
    var screen by remember { mutableStateOf<Screen>(Screen.Dash(Dest.Home)) }
    // Stays empty until the fetch succeeds, and on failure it is never filled. In that case
    // openAgent always falls back to preselecting on Home.
    var templates by remember { mutableStateOf<List<Template>>(emptyList()) }
    // Fetch the template catalogue once so an agent can be opened with its template.
    LaunchedEffect(Unit) { Api.templates().onSuccess { templates = it } }
    // Usage and meter for the current calendar month in UTC.
    val billingMonth = remember { SimpleDateFormat("yyyy-MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()) }
    val usage by Repo.usage(billingMonth).collectAsState()
    val meter by Repo.meter(billingMonth).collectAsState()
    // Set by the Home screen to hide the shell chrome.
    var fullscreen by remember { mutableStateOf(false) }
    // Kept across tab switches until Home reports it opened the agent through onAgentOpened, which
    // clears it.
    var pendingAgentId by remember { mutableStateOf<String?>(null) }
    // Open an agent for editing with its template; if the template isn't known,
    // preselect the agent on Home instead.
    val openAgent: (Agent) -> Unit = { agent ->
        val tpl = templates.firstOrNull { it.id == agent.templateId }
        if (tpl != null) screen = Screen.EditAgent(agent, tpl) else { pendingAgentId = agent.id; screen = Screen.Dash(Dest.Home) }
    }
    // Selecting a molg preselects it on Home.
    val onMolg: (Molg) -> Unit = { m -> pendingAgentId = m.id; screen = Screen.Dash(Dest.Home) }

    // Onboarding is shown until it has been completed.
    val ctx = LocalContext.current
    // hasOnboarded is read only on first composition; after that, only onFinished changes this
    // flag.
    var onboarded by remember { mutableStateOf(hasOnboarded(ctx)) }
    // The template fetch and usage collectors above still run while onboarding is showing, because
    // they are set up before this early return.
    if (!onboarded) {
        // The local flag is set first, so the shell composes on the next recomposition whatever
        // the remote call does.
        OnboardScreen(onDone = { onboarded = true; Repo.markOnboardedRemote() })
        return
    }

    // Bound to a local so each branch gets a smart cast of a stable value.
    when (val s = screen) {
        is Screen.Dash -> {
            val dest = s.dest
            ObrerelShell(
                current = dest,
                onDestChange = { screen = Screen.Dash(it) },
                onNewAgent = { screen = Screen.Templates },
                onOpenAgent = openAgent,
                onOpenMolg = onMolg,
                onSignedOut = onSignedOut,
                meter = meter,
                // Compact only on Home; other tabs always show their chrome.
                compact = fullscreen && dest == Dest.Home,
            ) { pad ->
                when (dest) {
                    Dest.Home -> HomeScreen(
                        pad = pad, usage = usage, meter = meter,
                        onNewAgent = { screen = Screen.Templates },
                        onOpenAgent = openAgent,
                        onOpenActivity = { screen = Screen.Dash(Dest.Activity) },
                        onCompact = { fullscreen = it },
                        pendingAgentId = pendingAgentId,
                        onAgentOpened = { pendingAgentId = null },
                    )
                    Dest.Activity -> ActivityScreen(pad)
                    Dest.Identities -> IdentitiesScreen(pad)
                    Dest.Settings -> SettingsScreen(pad, onSignedOut)
                }
            }
        }

        is Screen.Templates -> TemplatesScreen(
            onPick = { screen = Screen.NewAgent(it) },
            onPickGeneral = { screen = Screen.NewGeneral },
            onBack = { screen = Screen.Dash(Dest.Home) },
        )

        is Screen.NewGeneral -> {
            GeneralScreen(
                // Preselect the newly created agent on Home.
                onDone = { agentId ->
                    pendingAgentId = agentId
                    screen = Screen.Dash(Dest.Home)
                },
                onBack = { screen = Screen.Templates },
            )
        }

        is Screen.NewAgent -> {
            AgentScreen(
                tpl = s.template,
                existing = null,
                onDone = { screen = Screen.Dash(Dest.Home) },
                onBack = { screen = Screen.Templates },
            )
        }

        is Screen.EditAgent -> {
            // Back goes to Home rather than Templates, because editing is entered from the
            // dashboard, not the picker.
            AgentScreen(
                tpl = s.template,
                existing = s.agent,
                onDone = { screen = Screen.Dash(Dest.Home) },
                onBack = { screen = Screen.Dash(Dest.Home) },
            )
        }
    }
}
