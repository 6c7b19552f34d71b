package ai.obrerel.app.data

/**
 * A user's metered counters for a month.
 *
 *  - browserUsed (derived): extension + desktop — the shared browser pool.
 */
data class Meter(
    val plan: PlanLimits = PlanLimits(),
    val month: String = "",
    val cloudUsed: Long = 0,
    val cloudCap: Long = 0,
    val extension: Long = 0,
    val desktop: Long = 0,
    val browserCap: Long = 0,
) {
    val browserUsed: Long get() = extension + desktop
    val cloudLeft: Long get() = (cloudCap - cloudUsed).coerceAtLeast(0)
    val browserLeft: Long get() = (browserCap - browserUsed).coerceAtLeast(0)
    /**
     * A zero cap never counts as exhausted.
     */
    val cloudExhausted: Boolean get() = cloudCap > 0 && cloudUsed >= cloudCap
    /**
     * A cap of zero or less gives 0f; overuse clamps, so 5 used of 4 gives 1f.
     */
    val cloudFraction: Float get() =
        if (cloudCap <= 0) 0f else (cloudUsed.toFloat() / cloudCap).coerceIn(0f, 1f)
}
