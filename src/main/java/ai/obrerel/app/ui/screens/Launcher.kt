/*
 * Builds the card where the user writes a task, picks who runs it, and either runs it now or
 * schedules it. Launcher owns every piece of form state as a MutableState and hands those states
 * to LauncherContent, which reads and writes them and calls onLaunch or onSchedule. A preselected
 * agent or general Astari is applied from an effect once its id shows up in the agent or general
 * Astari lists. The other composables here are building blocks for the form: a two-way mode
 * switch, field captions, dropdown rows for people and plain options, and weekday chips that use
 * the 1..7 numbering of DAYS.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Molg
import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.BotAvatar
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Where a run can go: the backend's targets, with the launcher's wording. */
private val TARGETS = listOf(
    "cloud" to "a cloud browser",
    "extension" to "your browser (extension)",
    "desktop" to "your computer (desktop app)",
)

/** Schedule cadences: minutes between runs as text, or "days" for chosen weekdays. */
internal val FREQ: List<Pair<String, String>> = listOf(
    "60" to "Every hour",
    "360" to "Every 6 hours",
    "720" to "Every 12 hours",
    "1440" to "Daily",
    "10080" to "Weekly",
    "days" to "On chosen days",
)

/** 1..7 = Mon..Sun, as the backend reads `days`. */
internal val DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** The launcher card: holds LauncherContent's state and applies a preselected agent or general Astari once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Launcher(
    agents: List<Agent>, molgs: List<Molg>, preselectId: String?, onPreselectConsumed: () -> Unit, launching: Boolean,
    onLaunch: (String, String?, String?, String, String?) -> Unit,
    onSchedule: (String, String?, String, String?, String, Int, List<Int>) -> Unit,
) {
    // The states start as "now" mode, the "cloud" target, the "1440" (Daily) cadence, 09:00, no
    // weekdays and no profile, agent or general Astari chosen.
    val prompt = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("now") }
    val agentId = remember { mutableStateOf<String?>(null) }
    val molgId = remember { mutableStateOf<String?>(null) }
    val target = remember { mutableStateOf("cloud") }
    val freq = remember { mutableStateOf("1440") }
    val pickTime = remember { mutableStateOf(false) }
    val at = remember { mutableStateOf("09:00") }
    val days = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // collectAsState without an initial value needs a StateFlow, so the profiles list always has a
    // current value.
    val profiles = Repo.profiles().collectAsState()
    val profileId = remember { mutableStateOf<String?>(null) }
    val hint = remember { mutableStateOf<String?>(null) }

    // The id may arrive before the lists hold it; it is applied (and reported) once it is found.
    LaunchedEffect(preselectId, agents, molgs) {
        val id = preselectId ?: return@LaunchedEffect
        // If neither list holds the id yet, nothing changes and onPreselectConsumed is not called.
        if (agents.none { it.id == id } && molgs.none { it.id == id }) return@LaunchedEffect
        // Each field is set to the id only if that list holds it, and cleared otherwise. So
        // preselecting an agent also clears any chosen general Astari, and the reverse.
        agentId.value = id.takeIf { agents.any { a -> a.id == id } }
        molgId.value = id.takeIf { molgs.any { m -> m.id == id } }
        onPreselectConsumed()
    }

    // The time dialog is in composition only while pickTime is true.
    if (pickTime.value) {
        // Reads "HH:MM" as numbers, and any part that isn't a number becomes 0; "09:00" gives 9
        // and 0.
        val (h, m) = at.value.split(":").map { it.toIntOrNull() ?: 0 }
        // This call sits inside the `if`, so each time the dialog opens the picker starts again
        // from the current `at`.
        val state = rememberTimePickerState(h, m, is24Hour = true)
        // OK writes the time zero-padded, so 7:05 becomes "07:05". Cancel and dismiss leave `at`
        // unchanged.
        AlertDialog(
            onDismissRequest = { pickTime.value = false },
            confirmButton = {
                TextButton(onClick = {
                    at.value = "%02d:%02d".format(state.hour, state.minute)
                    pickTime.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickTime.value = false }) { Text("Cancel") } },
            text = { TimePicker(state) },
            containerColor = ThemeColors.panel,
        )
    }

    // The panel color is drawn at 45% alpha, so the card sits lightly over the screen behind it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        // Choices are looked up by id on every composition, so an id missing from the current list
        // shows as nothing chosen.
        LauncherContent(
            chosen = agents.firstOrNull { it.id == agentId.value },
            chosenMolg = molgs.firstOrNull { it.id == molgId.value },
            agents = agents, molgs = molgs, targetOptions = TARGETS, busy = launching,
            onLaunch = onLaunch, onSchedule = onSchedule,
            promptState = prompt, modeState = mode, agentIdState = agentId, molgIdState = molgId,
            targetState = target, freqState = freq, pickTimeState = pickTime, atState = at, daysState = days,
            profilesState = profiles, profileIdState = profileId, hintState = hint,
        )
    }
}

/** Now / schedule, as a two-way segmented control. */
@Composable
internal fun ModeSwitch(mode: String, onChange: (String) -> Unit) {
    // The clip comes before the background so the track's corners are rounded; the 3.dp padding
    // leaves a gap around the segments.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ThemeColors.lineSoft).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A segment is highlighted when its key equals `mode`, so any value other than "now" or
        // "schedule" highlights neither segment.
        for ((key, label) in listOf("now" to "Run now", "schedule" to "Schedule")) {
            val on = key == mode
            // Both segments get weight 1f, so they always split the row's width evenly.
            Surface(
                onClick = { onChange(key) },
                shape = RoundedCornerShape(7.dp),
                color = if (on) ThemeColors.accent else Color.Transparent,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    label,
                    textAlign = TextAlign.Center,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (on) ThemeColors.accentInk else ThemeColors.faint,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * A small monospace caption placed above a field, with 5.dp of space below it.
 */
@Composable
internal fun FieldLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 5.dp),
        style = MaterialTheme.typography.labelSmall,
        color = ThemeColors.faint,
        fontFamily = FontFamily.Monospace,
    )
}

/** A row showing the current choice; a tap opens the options as a menu. */
@Composable
private fun MenuRow(lead: (@Composable () -> Unit)?, label: String, menu: @Composable (close: () -> Unit) -> Unit) {
    // Whether the menu is open is local to each row; the menu lambda gets a `close` callback that
    // sets `open` back to false.
    var open by remember { mutableStateOf(false) }
    // The Box holds both the row and the DropdownMenu, so the menu opens anchored to the row.
    Box {
        Surface(
            shape = RoundedCornerShape(9.dp),
            color = ThemeColors.panel.copy(alpha = 0.25f),
            border = BorderStroke(1.dp, ThemeColors.line),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).clickable { open = true },
        ) {
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The lead slot is optional; SelectRow passes null and gets a row with only text.
                lead?.invoke()
                // The label takes all the space the icon leaves and is cut to one line with an
                // ellipsis.
                Text(label, Modifier.weight(1f), color = ThemeColors.ink, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Icons.Filled.ExpandMore, null, tint = ThemeColors.faint)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = ThemeColors.panel) { menu { open = false } }
    }
}

/**
 * Reads the "feature" and "color" strings from the map. If the map is null, the key is missing or
 * the value isn't a String, it falls back to "plain" and "sea", and the avatar is drawn without
 * animation.
 */
@Composable
private fun Avatar(avatar: Map<String, Any?>?, size: Int) =
    BotAvatar(feature = avatar?.get("feature") as? String ?: "plain", color = avatar?.get("color") as? String ?: "sea", size = size.dp, animated = false)

/** Who runs the task: options are (id or null for none, name, avatar). */
@Composable
internal fun PickerRow(label: String, avatar: Map<String, Any?>?, options: List<Triple<String?, String?, Map<String, Any?>?>>, onPick: (String?) -> Unit) {
    // Each item closes the menu before onPick runs. An option with a null name shows empty text,
    // and a null id is passed to onPick as-is.
    MenuRow({ Avatar(avatar, 22) }, label) { close ->
        for ((id, name, av) in options) {
            DropdownMenuItem(
                text = { Text(name ?: "", color = ThemeColors.ink) },
                onClick = { close(); onPick(id) },
                leadingIcon = { Avatar(av, 20) },
            )
        }
    }
}

/** A plain choice: options are (key, label); the row shows [label]. */
@Composable
internal fun SelectRow(label: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // The row shows the label the caller gives, not the picked key's text, so the caller has to
    // map the key back to its label.
    MenuRow(null, label) { close ->
        for ((key, text) in options) DropdownMenuItem(text = { Text(text, color = ThemeColors.ink) }, onClick = { close(); onPick(key) })
    }
}

/**
 * One pill per entry in DAYS, each given an equal share of the row's width.
 */
@Composable
internal fun DayChips(days: Set<Int>, onToggle: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Index i stands for day i + 1, so "Mon" toggles 1 and "Sun" toggles 7. The caller decides
        // how the set changes.
        DAYS.forEachIndexed { i, name ->
            val on = (i + 1) in days
            Surface(
                onClick = { onToggle(i + 1) },
                shape = RoundedCornerShape(999.dp),
                color = if (on) ThemeColors.accent else Color.Transparent,
                border = BorderStroke(1.dp, if (on) ThemeColors.accent else ThemeColors.line),
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    name,
                    textAlign = TextAlign.Center,
                    fontSize = 11.sp,
                    color = if (on) ThemeColors.accentInk else ThemeColors.dim,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
    }
}
