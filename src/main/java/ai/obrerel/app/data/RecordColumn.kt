/*
 * Holds one column's settings; every field defaults, so no-argument construction works.
 */
package ai.obrerel.app.data

data class RecordColumn(
    val key: String = "",
    val label: String = "",
    val primary: Boolean = false,
    val type: String = "",
    val format: String = "",
)
