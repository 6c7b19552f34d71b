/*
 * Content-type function that returns null for any item it is given.
 */
package ai.obrerel.app.ui.screens

object AppsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
