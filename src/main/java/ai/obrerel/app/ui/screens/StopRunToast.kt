package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Live

import androidx.compose.runtime.MutableState

// Stop the shown run and report the outcome as a toast.
internal suspend fun stopRunToast(shown: Live, toast: MutableState<String?>) {
    // Exactly one of the two handlers runs, so the toast is always replaced by the outcome.
    Api.stopRun(shown.runId)
        .onSuccess { toast.value = "Stopping…" }
        .onFailure { toast.value = "Couldn't stop: ${it.message}" }
}
