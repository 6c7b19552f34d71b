/*
 * Shows the history list's empty-state text, or a loading message until "runs" appears in the
 * loaded set.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.HistoryTabEmptyText(loaded: State<Set<String>>) {
    // Once runs have loaded, an empty list means no history, so the launch hint replaces Loading….
    Text(
        if (loaded.value.contains("runs")) "Nothing here yet. " +
            "Launch an Astari from Home and it'll show up."
        else "Loading…",
        color = ThemeColors.faint,
        style = MaterialTheme.typography.bodyMedium
    )
}
