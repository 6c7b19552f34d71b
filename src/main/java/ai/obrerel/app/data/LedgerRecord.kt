/*
 * Immutable ledger entry holding status, timestamp, note, URL, acting agent, archive flag and
 * string fields.
 */
package ai.obrerel.app.data

/**
 * Every property has a default, so it can be built with no arguments.
 */
data class LedgerRecord(
    val id: String = "",
    val status: String = "",
    val at: Long = 0L,
    val note: String = "",
    val url: String = "",
    val byAgent: String = "",
    val byAgentName: String = "",
    val archived: Boolean = false,
    val fields: Map<String, String> = emptyMap(),
)
