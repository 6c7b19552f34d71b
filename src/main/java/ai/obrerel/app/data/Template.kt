package ai.obrerel.app.data

// A starter definition for creating tasks.
data class Template(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val blurb: String = "",
    val surface: String = "cloud",
    val surfaces: List<String> = emptyList(),
    val mode: String = "scheduled",
    val needsProfile: Boolean = false,
    val profileHint: String = "",
    val fields: List<Field> = emptyList(),
    val botLook: Map<String, String> = emptyMap(),
    val recordTitle: String = "Records",
    val statuses: Map<String, String> = emptyMap(),
    val statusTones: Map<String, String> = emptyMap(),
    val recordColumns: List<RecordColumn> = emptyList(),
)
