/*
 * Wraps a login removal as a no-argument callback, so each call launches a separate removeLogin
 * coroutine in the given scope.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Login

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveLoginAction(
    private val scope: CoroutineScope,
    private val onToast: (String) -> Unit,
    private val profileId: String,
    private val login: Login,
) : () -> Unit {
    override fun invoke() {
        scope.launch { removeLogin(onToast, profileId, login) }
    }
}
