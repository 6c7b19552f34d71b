/*
 * Creates a profile through Repo, shows the outcome in the toast state, then clears the creating
 * flag.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Repo

import androidx.compose.runtime.MutableState

internal suspend fun createIdentity(
    name: String,
    context: String,
    toast: MutableState<String?>,
    creating: MutableState<Boolean>,
) {
    toast.value = try {
        Repo.createProfile(name, context).let { "Created" }
    } catch (e: Throwable) {
        "Couldn't create: ${e.message}"
    }
    // Runs after success and failure alike, because every Throwable is caught above.
    creating.value = false
}
