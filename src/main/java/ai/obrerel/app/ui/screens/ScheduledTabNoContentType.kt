/*
 * A stateless singleton function that ignores its argument and always returns null.
 */
package ai.obrerel.app.ui.screens

internal object ScheduledTabNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
