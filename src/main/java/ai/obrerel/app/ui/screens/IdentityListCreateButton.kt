/*
 * Header button whose only action is to set the creating flag to true.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.GhostButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IdentityListCreateButton(creating: MutableState<Boolean>) {
    GhostButton("+ New", { creating.value = true })
}
