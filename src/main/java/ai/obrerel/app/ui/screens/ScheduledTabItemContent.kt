/*
 * Renders one schedule row by looking up the task at an index, resolving its agent's display name
 * and wiring four card callbacks. Toggling and run-now do their work in the supplied coroutine
 * scope and report only through the shared toast state, while edit and delete just store the task
 * in the editing or deleting state.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Task
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScheduledTabItemContent(
    private val items: List<Task>,
    private val coroutineScope: CoroutineScope,
    private val agents: State<List<Agent>>,
    private val toast: MutableState<String?>,
    private val editing: MutableState<Task?>,
    private val deleting: MutableState<Task?>,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val task = items[i]
        // The name is null when no agent's id matches the task's agentId, including while the
        // agent list is empty.
        val agentName = agents.value.firstOrNull { it.id == task.agentId }?.name
        ScheduleCard(
            task,
            agentName,
            ToggleScheduledTask(coroutineScope, task, toast),
            {
                // Launched in the caller's scope, so the request is not tied to this composition
                // and its result surfaces only through toast.
                coroutineScope.launch {
                    Api.runNow(task.id)
                        .onSuccess { toast.value = "Running now — watch it on Home." }
                        .onFailure { toast.value = "Couldn't run: ${it.message}" }
                }
            },
            { editing.value = task },
            { deleting.value = task },
        )
    }
}
