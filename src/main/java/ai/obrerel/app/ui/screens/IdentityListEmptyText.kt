/*
 * Placeholder text for an empty identity list. It shows the create-an-identity prompt only after
 * "profiles" appears in the loaded set. Before that it shows a loading line, so an unloaded list
 * does not look empty.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.IdentityListEmptyText(loaded: State<Set<String>>) {
    Text(
        if ("profiles" in loaded.value) "No identities yet. Create one and give it the context your Obrerel should act with."
        else "Loading…",
        color = ThemeColors.faint,
        style = MaterialTheme.typography.bodyMedium,
    )
}
