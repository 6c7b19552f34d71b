package ai.obrerel.app.data

// A profile gives Molg runs a default context; a Molg references one via its
// optional profileId.
data class Profile(
    val id: String = "",
    val name: String = "",
    val context: String = "",
    val createdAt: Long = 0,
)
