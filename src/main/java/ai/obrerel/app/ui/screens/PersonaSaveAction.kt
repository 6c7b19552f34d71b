/*
 * Saves a profile's name and context in a coroutine and reports the outcome with a toast.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Profile
import ai.obrerel.app.data.Repo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PersonaSaveAction(
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    profile: Profile,
    name: MutableState<String>,
    context: MutableState<String>,
) {
    scope.launch {
        // The state values are read when the coroutine runs, not when the action is called.
        val res = runCatching { Repo.saveProfile(profile.id, name.value, context.value) }
        // A failure shows the exception message after "Couldn't save:".
        onToast(res.exceptionOrNull()?.let { "Couldn't save: ${it.message}" } ?: "Saved")
    }
}
