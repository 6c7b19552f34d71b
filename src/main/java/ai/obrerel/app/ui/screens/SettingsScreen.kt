/*
 * Builds the account and settings screen: the signed-in email, the plan with this month's usage,
 * and two preferences. When the screen enters composition it fetches the server status once and
 * keeps the Result, and the plan panel shows a loading, error or usage view depending on that
 * Result. The preferences come from the Repo store as a flow. Each control writes a changed copy
 * through `save`, and a failed write sets an error line under the controls. PlanUsage turns the
 * status JSON into Usage and Meter values and draws a cloud-usage bar and minute totals, and Panel
 * puts each section in a captioned bordered box.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Meter
import ai.obrerel.app.data.PlanLimits
import ai.obrerel.app.data.Prefs
import ai.obrerel.app.data.Repo
import ai.obrerel.app.data.Usage
import ai.obrerel.app.ui.GhostButton
import ai.obrerel.app.ui.ViewTitle
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The step ceilings offered for [Prefs.maxSteps]. */
private val STEP_CEILINGS = listOf(25, 50, 100, 200)

/**
 * Account & settings: who is signed in, the plan and this month's usage as the server counts it,
 * the preferences kept on the user's document, and Sign out.
 */
@Composable
fun SettingsScreen(pad: PaddingValues, onSignedOut: () -> Unit) {
    // Stays null until Api.status returns; after that it holds either the JSON or the failure.
    var status by remember { mutableStateOf<Result<JSONObject>?>(null) }
    // Keyed on Unit, so the status is fetched once each time the screen enters composition.
    LaunchedEffect(Unit) { status = Api.status() }
    val prefs by Repo.prefs().collectAsState()
    val scope = rememberCoroutineScope()
    // Set only when a preference fails to save.
    var error by remember { mutableStateOf<String?>(null) }
    // Each change is written to the user's document; the screen shows what the store reads back.
    val save: (Prefs) -> Unit = { p ->
        scope.launch { runCatching { Repo.savePrefs(p) }.onFailure { error = "Couldn't save: ${it.message}" } }
    }

    // Scaffold padding goes on first and the 18/16 dp inset goes inside the scroll, so the inset
    // scrolls with the content.
    Column(
        Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ViewTitle("Account & settings")
        Panel("account") {
            // Shows "Guest" when there is no signed-in email.
            Text(Repo.email ?: "Guest", color = ThemeColors.ink, style = MaterialTheme.typography.bodyLarge)
        }
        Panel("plan") {
            // Copied to a local val because a delegated `var` can't be smart-cast. The copy lets
            // the `when` treat it as non-null, and `getOrThrow` in the else branch runs only on a
            // success.
            val s = status
            when {
                s == null -> Text("Loading…", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
                s.isFailure -> Text("Couldn't load: ${s.exceptionOrNull()?.message}", color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium)
                else -> PlanUsage(s.getOrThrow())
            }
        }
        Panel("preferences") {
            // Until the store emits, the controls show Prefs() defaults, and a tap saves a copy of
            // those defaults.
            val p = prefs ?: Prefs()
            Text("Step ceiling", color = ThemeColors.ink, style = MaterialTheme.typography.bodyMedium)
            Text("The most steps a run may take.", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // A chip is selected only when maxSteps equals its value, so a stored ceiling like
                // 75 selects no chip.
                STEP_CEILINGS.forEach { n ->
                    FilterChip(selected = p.maxSteps == n, onClick = { save(p.copy(maxSteps = n)) }, label = { Text("$n") })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Smart routing", color = ThemeColors.ink, style = MaterialTheme.typography.bodyMedium)
                    Text("Pick where each run goes on its own.", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
                }
                // Flipping the switch doesn't change it locally; it moves once the saved value
                // comes back from the store.
                Switch(checked = p.smartRouting, onCheckedChange = { save(p.copy(smartRouting = it)) })
            }
            error?.let { Text(it, color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium) }
        }
        // Signing out is left entirely to the caller.
        GhostButton("Sign out", onSignedOut)
    }
}

/** The plan and this month's usage from the server's status answer. */
@Composable
private fun PlanUsage(s: JSONObject) {
    // JSONObject's opt getters give "" for a missing string, 0 for a missing number and false for
    // a missing boolean, so a sparse answer still draws, with zeros.
    val usage = Usage(s.optString("month"), s.optLong("cloud"), s.optLong("extension"), s.optLong("desktop"))
    val meter = Meter(
        plan = PlanLimits(id = s.optString("plan"), label = s.optString("label"), lifetime = s.optBoolean("lifetime")),
        month = usage.month, cloudUsed = usage.cloud, cloudCap = s.optLong("cloudCap"),
        extension = usage.extension, desktop = usage.desktop, browserCap = s.optLong("browserCap"),
    )
    Text("${meter.plan.label} plan", color = ThemeColors.ink, style = MaterialTheme.typography.bodyLarge)
    // Lifetime plans show "guest" in place of the month.
    Text(if (meter.plan.lifetime) "guest" else meter.month, color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
    Row(
        Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(3.dp)).background(ThemeColors.lineSoft),
    ) {
        // Compose weights must be greater than zero, so each part is added only when its share is
        // positive. A fraction of 0.3 gives a 0.3 filled part and a 0.7 empty part, 0 gives only
        // the empty part, and 1 gives only the filled part.
        val frac = meter.cloudFraction
        // The filled part turns red once the cloud allowance is used up.
        if (frac > 0f) Box(Modifier.weight(frac).fillMaxHeight().background(if (meter.cloudExhausted) ThemeColors.red else ThemeColors.accent))
        if (frac < 1f) Box(Modifier.weight(1f - frac).fillMaxHeight())
    }
    Text("Cloud minutes ${meter.cloudUsed} / ${meter.cloudCap}", color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
    Text("Browser minutes ${meter.browserUsed} / ${meter.browserCap}", color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
    Text("${usage.total} minutes in all this month", color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
}

/** A small caption over a bordered panel. */
@Composable
private fun Panel(caption: String, content: @Composable () -> Unit) {
    // The caption is uppercased, so "plan" shows as "PLAN" above the box.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(caption.uppercase(), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = ThemeColors.panel.copy(alpha = 0.5f),
            border = BorderStroke(1.dp, ThemeColors.lineSoft),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        }
    }
}
