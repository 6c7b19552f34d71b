/*
 * Content-type function that returns null for any item it is given.
 */
package ai.obrerel.app.ui.screens

object DocumentsTabNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
