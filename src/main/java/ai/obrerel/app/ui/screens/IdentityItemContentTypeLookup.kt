/*
 * Maps a list index to the content type of the item at that index.
 */
package ai.obrerel.app.ui.screens

internal class IdentityItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
