/*
 * Shows a Delete text button in a row slot, but only when an existing agent is being edited;
 * pressing it only sets the shared confirmDelete flag to true.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.ui.theme.ThemeColors

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AgentScreenActions(private val existing: Agent?, private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The remembered lambda keeps the same click handler across recompositions.
        if (existing != null) TextButton(onClick = remember { { confirmDelete.value = true } }) {
            Text("Delete", color = ThemeColors.amber)
        }
    }
}
