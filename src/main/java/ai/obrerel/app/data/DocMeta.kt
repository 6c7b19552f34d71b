package ai.obrerel.app.data

/** A document kept for a profile: its name, MIME type, size in bytes and upload time. */
data class DocMeta(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val size: Long = 0,
    val createdAt: Long = 0,
)
