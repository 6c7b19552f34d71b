package ai.obrerel.app.data

// A scheduled task and the state it carries from one run to the next.
data class Task(
    val id: String = "",
    val prompt: String = "",
    val enabled: Boolean = true,
    /** True while the task is paused at its setup step, waiting for the user to continue. */
    val needsSetup: Boolean = false,
    /** Where the task runs, e.g. "cloud". */
    val target: String = "cloud",
    /** Interval between runs, in minutes. */
    val everyMinutes: Long = 1440,
    /** "HH:mm" in the chosen zone; empty = no wall-clock anchor. */
    val atLocal: String = "",
    /** Daily wall-clock run times ("HH:mm"); null = none. */
    val atLocals: List<String>? = null,
    /** Random +/- minutes added to the run time; 0 = off. */
    val jitterMinutes: Int = 0,
    /** IANA zone id; empty = not set. */
    val tz: String = "",
    /** Days of week the task may run on; empty = every day. */
    val days: List<Long> = emptyList(),
    /** Next fire time, epoch ms. */
    val nextRunAt: Long = 0,
    val lastRunAt: Long = 0,
    /** Agent this task runs under; null = none. */
    val agentId: String? = null,
    /** Account profile the task runs on; null = none. */
    val profileId: String? = null,
    /** Number of completed runs. */
    val doneCount: Long = 0,
    /** Machine-readable state left by the last completed run, used to resume. */
    val progressCursor: String = "",
    /** One-line human summary of the last completed run. */
    val lastRunSummary: String = "",
)
