package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Task
import androidx.compose.runtime.MutableState

// Deletes a schedule, reports the outcome and closes the confirmation either way.
internal class ScheduledTabDeleteJob(
    private val task: Task,
    private val toast: MutableState<String?>,
    private val deleting: MutableState<Task?>,
) {
    suspend fun run() {
        Api.deleteSchedule(task.id)
            .onSuccess { toast.value = "Deleted" }
            .onFailure { toast.value = "Couldn't delete: ${it.message}" }
        // Cleared after either outcome, so the confirmation always closes once the request
        // finishes.
        deleting.value = null
    }
}
