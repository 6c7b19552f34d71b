/*
 * Shows one Run as a scrolling list of panels under a top bar whose back button calls onBack.
 * Header and stats always appear; summary and error panels appear only when their text is not
 * blank; events appear only when a timestamp is set. Stats and Events flatten fields into
 * newline-joined text and hand it to Section, so every panel is drawn the same way. Timestamps are
 * epoch milliseconds, and a value of zero or less is treated as unset.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Run
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RunDetailScreen(
    run: Run,
    onBack: () -> Unit,
) {
    // The content lambda's pad holds the space taken by the top bar; applying it to the list keeps
    // the first item from sitting under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Run") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.ground),
            )
        },
        containerColor = ThemeColors.ground,
    ) { pad ->
        LazyColumn(
            modifier            = Modifier.fillMaxSize().padding(pad),
            contentPadding      = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Header(run) }
            item { Stats(run) }
            // Empty or whitespace-only text gets no panel at all rather than an empty box, and
            // error text is tinted red to stand out.
            if (run.summary.isNotBlank()) item { Section("summary", run.summary) }
            if (run.error.isNotBlank())   item { Section("error", run.error, ThemeColors.red) }
            item { Events(run) }
        }
    }
}

/** A small caption over a bordered panel holding [body] in the given [tone]. */
@Composable
private fun Section(
    label: String,
    body: String,
    tone: Color = ThemeColors.dim,
) {
    Column {
        Text(
            label,
            color = ThemeColors.faint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        // The panel fill is drawn at 45% alpha, so the ground colour partly shows through it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(12.dp),
            color    = ThemeColors.panel.copy(alpha = 0.45f),
            border   = BorderStroke(1.dp, ThemeColors.lineSoft),
        ) {
            Text(
                body,
                modifier = Modifier.padding(13.dp),
                color    = tone,
                style    = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** The run's status, prompt and source. */
@Composable
private fun Header(run: Run) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(run.status, color = statusTone(run.status), style = MaterialTheme.typography.labelSmall)
        Text(run.prompt, color = ThemeColors.ink, style = MaterialTheme.typography.titleMedium)
        Text(run.source, color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
    }
}

/** Steps, new items, how long it took, and what the network map holds. */
@Composable
private fun Stats(run: Run) {
    // Example: 4 steps, 2 new items, startedAt 10000 and finishedAt 73500 give "steps: 4", "new
    // items: 2" and "took: 63 s", since integer division truncates 63.5.
    val lines = buildList {
        add("steps" to run.steps.toString())
        add("new items" to run.newItems.toString())
        // Only a finished run has a duration.
        if (run.finishedAt > 0L && run.startedAt > 0L) add("took" to "${(run.finishedAt - run.startedAt) / 1000} s")
        // A null map adds nothing, and each entry becomes its own line in the map's iteration
        // order.
        run.net?.forEach { (k, v) -> add(k to v.toString()) }
    }
    Section("stats", lines.joinToString("\n") { (k, v) -> "$k: $v" })
}

/** When the run started and when it ended, with how it ended. */
@Composable
private fun Events(run: Run) {
    // The formatter is rebuilt on every composition, and the device locale decides the month
    // names.
    val fmt = SimpleDateFormat("d MMM yyyy, HH:mm:ss", Locale.getDefault())
    val lines = buildList {
        if (run.startedAt > 0L) add("started ${fmt.format(Date(run.startedAt))}")
        // The end line is labelled with the status string itself, which is how the panel says how
        // the run ended.
        if (run.finishedAt > 0L) add("${run.status} ${fmt.format(Date(run.finishedAt))}")
    }
    // When neither timestamp is set, the whole events panel is left out.
    if (lines.isNotEmpty()) Section("events", lines.joinToString("\n"))
}
