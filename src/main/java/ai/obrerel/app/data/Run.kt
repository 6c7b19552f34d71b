package ai.obrerel.app.data

/** One agent run. */
data class Run(
    val id: String = "",
    val status: String = "",
    val prompt: String = "",
    val summary: String = "",
    val error: String = "",
    val steps: Long = 0,
    val source: String = "",
    val agentId: String? = null,
    val profileId: String? = null,
    val startedAt: Long = 0,
    val finishedAt: Long = 0,
    val newItems: Long = 0,
    val net: Map<String, Any>? = null,
)
