/*
 * Wraps an error message as a lazy-list item that shows it with ErrorCard.
 */
package ai.obrerel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenErrorItem(
    private val err: String
)
{
    @Composable
    fun LazyItemScope.Content()
    {
        ErrorCard(err)
    }
}
