/*
 * Deletes a profile in a coroutine and reports the outcome with a toast.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Profile
import ai.obrerel.app.data.Repo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PersonaDeleteAction(
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    onDeleted: () -> Unit,
    profile: Profile,
    confirmDelete: MutableState<Boolean>,
) {
    scope.launch {
        val res = runCatching { Repo.deleteProfile(profile.id) }
        // The confirmation closes on success and on failure alike, since runCatching captures any
        // thrown exception.
        confirmDelete.value = false
        onToast(res.exceptionOrNull()?.let { "Couldn't delete: ${it.message}" } ?: "Deleted")
        // onDeleted runs only when the delete succeeds.
        if (res.isSuccess) onDeleted()
    }
}
