/*
 * Shows the profile at the given list index as a card, with fallback text for blank fields and a
 * tap that opens that profile.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.IdentityItem(
    index: Int,
    items: List<Profile>,
    onOpen: (Profile) -> Unit,
) {
    val p = items[index]
    ScopeCard(
        p.name.ifBlank { "Untitled identity" },
        p.context.replace('\n', ' ').take(140).ifBlank { "No persona set yet." },
        remember(onOpen, p) { { onOpen(p) } },
    )
}
