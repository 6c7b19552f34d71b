/*
 * Deletes one login from a profile through Repo and passes "Removed" or the error message to the
 * toast callback.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Login
import ai.obrerel.app.data.Repo

internal suspend fun removeLogin(onToast: (String) -> Unit, profileId: String, login: Login) {
    onToast(
        try {
            Repo.deleteLogin(profileId, login.id).let { "Removed" }
        } catch (e: Throwable) {
            "Couldn't remove: ${e.message}"
        },
    )
}
