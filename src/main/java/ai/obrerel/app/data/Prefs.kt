package ai.obrerel.app.data

/**
 * User preferences.
 *  - maxSteps:      the agent loop's step ceiling.
 *  - smartRouting:  automatic routing instead of a manual choice.
 */
data class Prefs(
    val maxSteps: Int = 100,
    val smartRouting: Boolean = false,
)
