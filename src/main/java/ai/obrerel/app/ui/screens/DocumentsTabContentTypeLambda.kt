/*
 * Turns an index into the content type that the wrapped function gives for that item.
 */
package ai.obrerel.app.ui.screens

class DocumentsTabContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
