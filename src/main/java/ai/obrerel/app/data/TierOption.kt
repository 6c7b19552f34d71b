package ai.obrerel.app.data

/** A selectable tier card. Every field has a safe default. */
data class TierOption(
    val value: String = "",
    val label: String = "",
    val blurb: String = "",
    val detail: String = "",
    val set: Map<String, Any> = emptyMap(),
)
