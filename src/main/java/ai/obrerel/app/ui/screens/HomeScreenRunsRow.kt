/*
 * Renders a horizontally scrollable row of tabs, one per active run, as a home-screen list item.
 * The tab whose runId matches the shown run is marked selected. Clicking a tab records its runId
 * in selectedRun and starts watching that run through Repo in the given scope.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Live
import ai.obrerel.app.data.Repo
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeScreenRunsRow(
    private val active: List<Live>,
    private val shown: Live?,
    private val scope: CoroutineScope,
    private val selectedRun: MutableState<String?>,
)
{
    @Composable
    fun LazyItemScope.Content()
    {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            active.forEach { run ->
                val sel = run.runId == shown?.runId
                // Keyed on run and scope so each tab keeps its handler across recompositions. The
                // selection changes at once, before the watchRun coroutine starts.
                val onClick = remember<() -> Unit>(run, scope) {
                    { selectedRun.value = run.runId
                        scope.launch { Repo.watchRun(run.runId) } }
                }
                RunTab(run, sel, onClick)
            }
        }

    }

}
