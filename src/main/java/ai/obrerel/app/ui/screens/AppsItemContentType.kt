/*
 * Adapts a per-entry content-type function into an index lookup over `items`, for lazy lists.
 */
package ai.obrerel.app.ui.screens

class AppsItemContentType(
    private val contentType: (Map.Entry<String, String>) -> Any?,
    private val items: List<Map.Entry<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
