/*
 * Adapts a per-task content-type function into an index-based lookup over a fixed task list.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Task

internal class ScheduledTabContentType(
    private val contentType: (Task) -> Any?,
    private val items: List<Task>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
