package ai.obrerel.app.ui.screens

// A step with a feature tag, title, body text, optional chips and a call-to-action label.
internal data class Step(
    val feature: String,
    val title: String,
    val body: String,
    val chips: List<String> = emptyList(),
    val cta: String = "Next",
)
