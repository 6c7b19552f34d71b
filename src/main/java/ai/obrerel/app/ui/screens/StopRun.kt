/*
 * Asks the API to stop the shown run and reports the outcome through the toast state.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Live
import androidx.compose.runtime.MutableState

private suspend fun stopRun(shown: Live, toast: MutableState<String?>)
{
    val stop = Api.stopRun(shown.runId)

    // On failure, the toast text includes the exception's message.
    val msg = if (stop.isSuccess) {
        "Stopping…"
    } else {
        "Couldn't stop: ${stop.exceptionOrNull()?.message}" }

                                        toast.value = msg
}
