/*
 * Picks the top bar title from the agent and template and shows it on a single line.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Template
import ai.obrerel.app.ui.theme.ThemeColors

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AgentScreenTitle(private val existing: Agent?, private val tpl: Template) {
    @Composable
    operator fun invoke() {
        // An existing agent with a blank name shows the template's name instead.
        val s = if (existing == null) "New Astari" else existing.name.ifBlank { tpl.name }
        Text(s, color = ThemeColors.ink, maxLines = 1)
    }
}
