package ai.obrerel.app.data

/**
 * A saved-credential profile.
 *  - label: user-facing name shown for the entry
 *  - site: domain the credential belongs to
 *  - username: the username/email of the account
 */
data class Login(
    val id: String = "",
    val site: String = "",
    val username: String = "",
    val label: String = "",       // user-facing name
    val createdAt: Long = 0,
)
