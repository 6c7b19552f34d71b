/*
 * Card for the shared scope. Tapping it calls onOpen with the fixed id "__everywhere__" instead of
 * a profile id.
 */
package ai.obrerel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.IdentityListEverywhereCard(onOpen: (String) -> Unit) {
    ScopeCard("Everywhere", "Apps connected here are available to every identity.") {
        onOpen("__everywhere__")
    }
}
