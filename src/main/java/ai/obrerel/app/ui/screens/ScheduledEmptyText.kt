/*
 * Shows the scheduled list's empty-state text, or a loading message until "tasks" is in the loaded
 * set.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ScheduledEmptyText(loaded: State<Set<String>>) {
    // True means tasks have finished loading, not that none exist.
    val noTasks = loaded.value.contains("tasks")
    Text(
        if (noTasks) "Nothing scheduled yet." else "Loading…",
        color = ThemeColors.faint,
        style = MaterialTheme.typography.bodyMedium
    )
}
