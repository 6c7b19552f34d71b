package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.DemoTask

import androidx.compose.runtime.MutableState

// Launch a demo task in the cloud and report the outcome as a toast.
internal suspend fun launchDemoTask(
    task: DemoTask,
    launching: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    val r = Api.launch(task.prompt, target = "cloud", demoTaskId = task.id)
    // Cleared on success and failure alike, before the toast is set.
    launching.value = false
    // A failure with no message falls back to a generic line.
    toast.value = r.fold({ "Off it goes — watch it below." }, { it.message ?: "Couldn't start that." })
}
