/*
 * Maps a list index to the content type of the run stored there.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Run

internal class HistoryRunContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Run?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
