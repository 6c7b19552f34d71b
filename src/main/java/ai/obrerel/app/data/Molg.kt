package ai.obrerel.app.data

// A Molg — a saved, named automation with instructions, an optional profile
// reference and an optional avatar.
data class Molg(
    val id: String = "",
    val name: String = "",
    val instructions: String = "",
    val profileId: String? = null,
    val avatar: Map<String, Any>? = null,
    val createdAt: Long = 0,
)
