/*
 * A single function object that returns null for any item given.
 */
package ai.obrerel.app.ui.screens

internal object IdentityItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
