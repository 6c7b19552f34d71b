package ai.obrerel.app.ui.screens

/**
 * Returns null for any input, whatever value it is given.
 */
internal object ScheduledTabNullKey : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
