/*
 * Turns an index into the key that the wrapped function gives for that item.
 */
package ai.obrerel.app.ui.screens

class DocumentsTabKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
