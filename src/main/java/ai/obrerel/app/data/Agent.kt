/*
 * Immutable agent record whose defaults let it be built with no arguments.
 */
package ai.obrerel.app.data

/**
 * Surface defaults to cloud and mode to scheduled; profileId, avatar and warmup default to null,
 * and settings to an empty map.
 */
data class Agent(val id: String = "", val name: String = "", val templateId: String = "", val settings: Map<String, Any?> = emptyMap(),
  val surface: String = "cloud", val mode: String = "scheduled", val profileId: String? = null,
  val avatar: Map<String, Any?>? = null, val doneCount: Long = 0, val createdAt: Long = 0, val updatedAt: Long = 0,
  val preamble: String = "", val ledgerScope: String = "", val warmup: Map<String, Any?>? = null)
