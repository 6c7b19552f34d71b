/*
 * Maps a list index to the key function's result for that entry in `items`.
 */
package ai.obrerel.app.ui.screens

class AppsItemKey(
    private val key: (Map.Entry<String, String>) -> Any,
    private val items: List<Map.Entry<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
