/*
 * Maps a list index to the stable key of the run there.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Run

internal class HistoryRunKey(private val key: (Any?) -> Any, private val items: List<Run?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
