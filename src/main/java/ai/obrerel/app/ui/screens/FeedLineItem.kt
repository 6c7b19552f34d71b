package ai.obrerel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the feed line at the given index, passing along the line before it (if any).
internal class FeedLineItem(private val lines: List<Map<String, Any>>) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside lines.
        val line = lines[index]
        // getOrNull returns null at index 0, so the first line has no previous line.
        val prev = lines.getOrNull(index - 1)
        FeedLine(line, prev)
    }
}
