/*
 * List header titled Identities. Its slot holds the create button, which sets the creating flag
 * passed in here.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.ViewTitle
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.IdentityListTitle(creating: MutableState<Boolean>) {
    ViewTitle("Identities") {
        IdentityListCreateButton(creating)
    }
}
