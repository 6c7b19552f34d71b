/*
 * Fills a save button's row content from two inputs. It shows a small spinner while the shared
 * busy flag is true. Otherwise it shows a label that depends on whether an agent already exists.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.ui.theme.ThemeColors

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AgentScreenSaveButtonContent(private val existing: Agent?, private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading busy.value here makes the content recompose when the flag flips. A new agent
        // (existing == null) gets "Create", an edited one "Save".
        if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), color = ThemeColors.accentInk, strokeWidth = 2.dp)
        else Text(if (existing == null) "Create" else "Save", style = MaterialTheme.typography.titleMedium)
    }
}
