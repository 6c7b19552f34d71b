/*
 * Pauses or resumes a scheduled task from a switch callback: each call starts a coroutine in the
 * given scope that patches the schedule through Api, then reports the outcome in the shared toast
 * state.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Task
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleScheduledTask(
    private val scope: CoroutineScope,
    private val task: Task,
    private val toast: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        scope.launch {
            val e = Api.patchSchedule(task.id, on).exceptionOrNull()
            toast.value =
                if (e == null) {
                    if (on) "Resumed" else "Paused"
                } else {
                    "Couldn't change that: ${e.message}"
                }
        }
    }
}
