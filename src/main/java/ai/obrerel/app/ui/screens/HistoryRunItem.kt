/*
 * Renders the run at a list position as a card, expanded when its id matches the shared open id.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Run
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.HistoryRunItem(
    index: Int,
    items: List<Run>,
    agents: State<List<Agent>>,
    open: MutableState<String?>
) {
    val r=items[index]
    // Stays null when no loaded agent has the run's agentId.
    val agentName=agents.value.find { it.id == r.agentId }?.name
    RunCard(r, agentName, open.value == r.id, remember(r) { OpenRunToggle(r, open) })
}
