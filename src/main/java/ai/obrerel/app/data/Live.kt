/*
 * Immutable snapshot of a run: run and queue ids, status, action, step number, bot identity,
 * source, log and frame.
 */
package ai.obrerel.app.data

/**
 * botAvatar and awaiting are nullable, and each log entry is an untyped key-value map.
 */
data class Live(
    val runId: String = "",
    val queueId: String = "",
    val status: String = "",
    val action: String = "",
    val stepNo: Long = 0L,
    val botName: String = "",
    val botAvatar: Map<String, Any?>? = null,
    val source: String = "",
    val startedAt: Long = 0L,
    val log: List<Map<String, Any?>> = emptyList(),
    val awaiting: Map<String, Any?>? = null,
    val frame: String = "",
)
