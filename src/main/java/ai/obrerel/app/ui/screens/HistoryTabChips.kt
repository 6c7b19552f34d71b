/*
 * Shows a horizontally scrolling row of filter chips, one per run source, each with its run count;
 * tapping a chip writes its key into the shared source state.
 */
package ai.obrerel.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HistoryTabChips(counts: Map<String, Int>, source: MutableState<String>) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Keys are paired with labels; a key absent from counts shows 0, and the chip whose key
        // equals source.value is drawn selected, so one chip is selected only when source holds
        // one of these keys.
        listOf("" to "All", "cloud" to "Cloud", "extension" to "My browser", "scheduled" to "Scheduled")
            .forEach { (key, label) ->
                val n = counts[key] ?: 0
                Chip(label, n, source.value == key, { source.value = key })
            }
    }
}
