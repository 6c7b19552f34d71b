/*
 * Click handler that passes the bound profile's id to onOpen each time it runs.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Profile

internal class IdentityListProfileOpen(
    private val onOpen: (String) -> Unit,
    private val profile: Profile,
) : () -> Unit {
    override fun invoke(): Unit = onOpen(profile.id)
}
