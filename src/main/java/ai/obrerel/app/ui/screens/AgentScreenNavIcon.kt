/*
 * Wraps a caller-supplied back callback in an icon button that shows a direction-aware back arrow.
 */
package ai.obrerel.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AgentScreenNavIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // "Back" is the icon's accessibility description.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
    }
}
