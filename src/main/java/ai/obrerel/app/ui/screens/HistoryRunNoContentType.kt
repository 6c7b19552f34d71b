package ai.obrerel.app.ui.screens

// Default content type for history items: none.
internal object HistoryRunNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
