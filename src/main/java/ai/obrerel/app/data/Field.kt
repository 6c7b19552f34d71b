/*
 * Immutable description of one form input: label, type, placeholder, hint, required flag, choices,
 * tiers and limits.
 */
package ai.obrerel.app.data

/**
 * Every property has a default, so a Field can be built with no arguments; type starts as "text"
 * and rows as 3.
 */
data class Field(
    val key: String? = null,
    val label: String = "",
    val type: String = "text",
    val placeholder: String = "",
    val hint: String = "",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val tiers: List<TierOption> = emptyList(),
    val rows: Int = 3,
    val default: String? = null,
    val accept: String? = null,
    val max: Int = 0,
)
