package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Profile

internal class IdentityListProfileOpen(
    onOpen: (String) -> Unit,
    profile: Profile,
) : () -> Unit {
    private val onOpen = onOpen
    private val profile = profile
    /**
     * Passes the id of the profile captured at construction.
     */
    override fun invoke(): Unit = onOpen(profile.id)
}
