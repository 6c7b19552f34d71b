package ai.obrerel.app.data

/**
 * Per-plan limits; the defaults describe the free plan.
 */
data class PlanLimits(
    val id: String = "free",
    val label: String = "Free",
    val cloud: Int = 3,
    val browser: Int = 25,
    val cloudPerDay: Int = 3,
    val lifetime: Boolean = false,
    val demoOnly: Boolean = false,
)
