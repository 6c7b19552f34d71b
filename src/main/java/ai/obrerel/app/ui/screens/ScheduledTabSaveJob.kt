/*
 * Captures one edit's values at construction, so each run sends exactly those. The toast and
 * editing states are shared with the screen that owns them.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Task
import androidx.compose.runtime.MutableState

// Saves an edited schedule, reports the outcome and closes the editor either way.
internal class ScheduledTabSaveJob(
    private val task: Task,
    private val prompt: String,
    private val at: String,
    private val every: Int?,
    private val days: List<Int>,
    private val target: String,
    private val toast: MutableState<String?>,
    private val editing: MutableState<Task?>,
) {
    suspend fun run() {
        // All fields go in a single patch keyed by the task's id; every may be null and days may
        // be empty, passed through as given.
        Api.patchSchedule(task.id, prompt = prompt, at = at, every = every, days = days, target = target)
            .onSuccess { toast.value = "Updated" }
            .onFailure { toast.value = "Couldn't update: ${it.message}" }
        // Runs after either branch, so a failed save still closes the editor and the toast carries
        // the error message.
        editing.value = null
    }
}
