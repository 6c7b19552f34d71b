/*
 * Renders a full-width button in a lazy list that, when tapped, sets the shared adding flag to
 * true.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.SolidButton

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The remembered click lambda only ever sets the flag to true.
 */
@Composable
internal fun LazyItemScope.AddLoginItem(adding: MutableState<Boolean>) = SolidButton(
    "+ Add a login",
    remember { { adding.value = true } },
    Modifier.fillMaxWidth(),
)
