/*
 * Shows the user's run history and scheduled tasks as two tabs built on Repo's state flows.
 * ActivityScreen collects runs, tasks, agents and loaded, keeps the tab, source filter, expanded
 * run and dialog targets in remembered state, and passes them to the list-item helpers. RunCard
 * and ScheduleCard draw single items. Setting `editing` or `deleting` to a task opens EditSchedule
 * or the delete dialog. Saves and deletes run as ScheduledTabSaveJob and ScheduledTabDeleteJob in
 * the screen's coroutine scope, which also receive the toast and dialog state.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Repo
import ai.obrerel.app.data.Run
import ai.obrerel.app.data.Task
import ai.obrerel.app.ui.GhostButton
import ai.obrerel.app.ui.ViewTitle
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Activity: the run history (by source) and the scheduled tasks. */
@Composable
fun ActivityScreen(pad: PaddingValues) {
    val runs by Repo.runs().collectAsState()
    val tasks by Repo.tasks().collectAsState()
    // agents and loaded are kept as State objects, so the helpers read the current value
    // themselves.
    val agents = Repo.agents().collectAsState()
    val loaded = Repo.loaded.collectAsState()
    // 0 is History and 1 is Scheduled, matching the order of the tab labels below.
    var tab by remember { mutableStateOf(0) }
    // The selected source filter; "" means all runs.
    val source = remember { mutableStateOf("") }
    // Id of the run whose card is expanded, or null when none is.
    val open = remember { mutableStateOf<String?>(null) }
    // A message for ShowToasts to display; the save and delete jobs receive it.
    val toast = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Task?>(null) }
    val deleting = remember { mutableStateOf<Task?>(null) }
    val scope = rememberCoroutineScope()
    ShowToasts(toast)

    // "" counts every run; the others count the runs of that source.
    val counts = runs.groupingBy { it.source }.eachCount() + ("" to runs.size)
    val shown = if (source.value.isEmpty()) runs else runs.filter { it.source == source.value }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { ViewTitle("Activity") }
        item {
            TabRow(selectedTabIndex = tab, containerColor = ThemeColors.ground, contentColor = ThemeColors.ink) {
                listOf("History", "Scheduled").forEachIndexed { i, label ->
                    Tab(tab == i, { tab = i }, text = { Text(label) })
                }
            }
        }
        if (tab == 0) {
            item { HistoryTabChips(counts, source) }
            if (shown.isEmpty()) item { HistoryTabEmptyText(loaded) }
            // Keys by run id, so item state follows its run as new runs push the list down.
            items(
                shown.size,
                HistoryRunKey({ (it as Run).id }, shown),
                HistoryRunContentType(HistoryRunNoContentType, shown),
            ) { i -> HistoryRunItem(i, shown, agents, open) }
        } else {
            if (tasks.isEmpty()) item { ScheduledEmptyText(loaded) }
            // The item content is built once per composition and reused for every index.
            val content = ScheduledTabItemContent(tasks, scope, agents, toast, editing, deleting)
            items(
                tasks.size,
                ScheduledTabItemKey({ it.id }, tasks),
                ScheduledTabContentType(ScheduledTabNoContentType, tasks),
            ) { i -> content(this, i) }
        }
    }

    // Drawn after the list whenever a task is being edited. The remembered fields inside reset
    // when a different task opens.
    editing.value?.let { EditSchedule(it, scope, toast, editing) }
    deleting.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete this schedule?", fontWeight = FontWeight.SemiBold, color = ThemeColors.ink) },
            text = { Text(t.prompt, color = ThemeColors.dim) },
            confirmButton = { TextButton({ scope.launch { ScheduledTabDeleteJob(t, toast, deleting).run() } }) { Text("Delete", color = ThemeColors.red) } },
            dismissButton = { TextButton({ deleting.value = null }) { Text("Cancel", color = ThemeColors.dim) } },
            containerColor = ThemeColors.panel,
        )
    }
}

/** A source chip with its run count. */
@Composable
internal fun Chip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // Renders as "cloud · 2".
    Pill("$label · $count", selected, onClick)
}

/** A run in the history: status, prompt, source and time; open, its outcome and the way to its detail. */
@Composable
internal fun RunCard(run: Run, agentName: String?, open: Boolean, onToggle: () -> Unit) {
    // The detail dialog's flag is per card and separate from the expanded state the parent owns.
    var detail by remember { mutableStateOf(false) }
    // A tap anywhere on the card asks the parent to expand or collapse it.
    Card(Modifier.clickable(onClick = onToggle)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(run.status, color = statusTone(run.status), style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(time(run.startedAt), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
        }
        Text(
            run.prompt,
            color = ThemeColors.ink,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (open) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A null agent name is dropped, but the source is always included, even when blank.
        Text(listOfNotNull(run.source, agentName).joinToString(" · "), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
        if (open) {
            // The error wins over the summary; a run with neither shows only the way to its detail.
            val outcome = run.error.ifBlank { run.summary }
            if (outcome.isNotBlank()) {
                Text(outcome, color = if (run.error.isNotBlank()) ThemeColors.red else ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
            }
            GhostButton("Details", { detail = true })
        }
    }
    if (detail) {
        // usePlatformDefaultWidth = false lets the detail screen use the full window width.
        Dialog({ detail = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            RunDetailScreen(run) { detail = false }
        }
    }
}

/** A scheduled task: what, how often, when, next and last run, on/off, and its actions. */
@Composable
internal fun ScheduleCard(
    task: Task,
    agentName: String?,
    onToggle: (Boolean) -> Unit,
    onRunNow: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // This card is not clickable; its actions are the switch and the buttons.
    Card(Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(task.prompt, Modifier.weight(1f), color = ThemeColors.ink, style = MaterialTheme.typography.bodyMedium)
            // The switch shows task.enabled and reports the new value, so it moves only once the
            // caller's task data changes.
            Switch(
                task.enabled,
                onToggle,
                colors = SwitchDefaults.colors(checkedThumbColor = ThemeColors.accentInk, checkedTrackColor = ThemeColors.accent),
            )
        }
        // Days, when set, replace the minute cadence.
        val cadence =
            if (task.days.isEmpty()) "every ${task.everyMinutes} min"
            else task.days.joinToString(", ") { DAYS[(it.toInt() - 1).coerceIn(0, 6)] }
        // trim removes the spaces left by an empty time and zone: "every 60 min ·  " becomes
        // "every 60 min ·".
        Text("$cadence · ${task.atLocal} ${task.tz}".trim(), color = ThemeColors.dim, style = MaterialTheme.typography.labelSmall)
        Text(
            listOfNotNull(agentName, task.target, if (task.enabled) "next ${time(task.nextRunAt)}" else "paused").joinToString(" · "),
            color = ThemeColors.faint,
            style = MaterialTheme.typography.labelSmall,
        )
        if (task.lastRunSummary.isNotBlank()) {
            Text("last: ${task.lastRunSummary}", color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton("Run now", onRunNow)
            GhostButton("Edit", onEdit)
            GhostButton("Delete", onDelete)
        }
    }
}

/** The edit dialog: prompt, time, cadence (minutes or days) and target, saved through ScheduledTabSaveJob. */
@Composable
private fun EditSchedule(task: Task, scope: CoroutineScope, toast: MutableState<String?>, editing: MutableState<Task?>) {
    // Every field is keyed on the task id, so opening another task starts from its values instead
    // of keeping the last edits.
    var prompt by remember(task.id) { mutableStateOf(task.prompt) }
    var at by remember(task.id) { mutableStateOf(task.atLocal) }
    var byDays by remember(task.id) { mutableStateOf(task.days.isNotEmpty()) }
    var every by remember(task.id) { mutableStateOf(task.everyMinutes.toString()) }
    var days by remember(task.id) { mutableStateOf(task.days.map { it.toInt() }.toSet()) }
    var target by remember(task.id) { mutableStateOf(task.target) }
    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text("Edit schedule", fontWeight = FontWeight.SemiBold, color = ThemeColors.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text("prompt") }, colors = fieldColors())
                OutlinedTextField(at, { at = it }, Modifier.fillMaxWidth(), label = { Text("time (HH:mm)") }, singleLine = true, colors = fieldColors())
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Pill("Every N minutes", !byDays) { byDays = false }
                    Pill("On days", byDays) { byDays = true }
                }
                if (byDays) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Toggles the day number i + 1, so the first label stands for 1.
                        DAYS.forEachIndexed { i, d -> Pill(d, (i + 1) in days) { days = if ((i + 1) in days) days - (i + 1) else days + (i + 1) } }
                    }
                } else {
                    OutlinedTextField(every, { every = it }, Modifier.fillMaxWidth(), label = { Text("minutes") }, singleLine = true, colors = fieldColors())
                }
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Selecting a pill stores its key, not its label.
                    TARGETS.forEach { (key, label) -> Pill(label, target == key) { target = key } }
                }
            }
        },
        confirmButton = {
            TextButton({
                scope.launch {
                    // In day mode the minutes are sent as null and the days are sorted, for
                    // example {5, 1} becomes [1, 5]. In minute mode the days are empty, and text
                    // that is not a whole number, such as "abc", is sent as null.
                    ScheduledTabSaveJob(
                        task, prompt, at,
                        if (byDays) null else every.toIntOrNull(),
                        if (byDays) days.sorted() else emptyList(),
                        target, toast, editing,
                    ).run()
                }
            }) { Text("Save", color = ThemeColors.accent) }
        },
        dismissButton = { TextButton({ editing.value = null }) { Text("Cancel", color = ThemeColors.dim) } },
        containerColor = ThemeColors.panel,
    )
}

/**
 * Pairs of stored target key and button label.
 */
private val TARGETS = listOf("cloud" to "Cloud", "extension" to "My browser")

/** Epoch ms as a short local date and time; 0 shows a dash. */
private fun time(ms: Long): String =
    if (ms <= 0L) "—" else SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(ms))

/** The colour of a run status. */
internal fun statusTone(status: String): Color = when (status) {
    "done" -> ThemeColors.mint
    "running" -> ThemeColors.sky
    "stopped" -> ThemeColors.amber
    "failed" -> ThemeColors.red
    else -> ThemeColors.dim
}

/**
 * Clipping comes before the caller's modifier, so a clickable ripple stays inside the rounded
 * corners.
 */
@Composable
private fun Card(modifier: Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).then(modifier),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        // Children are stacked in a padded column 6dp apart.
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/**
 * A 99dp corner radius rounds the ends fully for any label height, giving a pill shape.
 */
@Composable
private fun Pill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clipped before clickable, for the same ripple reason as Card.
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(99.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(99.dp),
        color = if (selected) ThemeColors.accent else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) ThemeColors.accent else ThemeColors.line),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
            color = if (selected) ThemeColors.accentInk else ThemeColors.dim,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
