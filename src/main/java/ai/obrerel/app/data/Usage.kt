package ai.obrerel.app.data

/** Usage counters for one month; [total] sums the cloud, extension and desktop counts. */
data class Usage(
    val month: String = "",
    val cloud: Long = 0,
    val extension: Long = 0,
    val desktop: Long = 0,
    val cloudSteps: Long = 0,
    val cloudBytes: Long = 0,
    val captchas: Long = 0,
) {
    /**
     * The total leaves out cloudSteps, cloudBytes and captchas.
     */
    val total: Long get() = cloud + extension + desktop
}
