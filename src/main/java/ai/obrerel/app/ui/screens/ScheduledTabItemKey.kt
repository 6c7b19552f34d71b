/*
 * Turns a per-task key function into an index lookup over a fixed task list.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Task

internal class ScheduledTabItemKey(
    private val key: (Task) -> Any,
    private val items: List<Task>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
