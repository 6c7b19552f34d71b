package ai.obrerel.app.ui.screens

/**
 * Returns null for every item, so no explicit key is supplied.
 */
internal object IdentityItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
