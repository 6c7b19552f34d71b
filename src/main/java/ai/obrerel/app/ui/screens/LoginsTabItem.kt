/*
 * Builds one row of a lazy list of logins: the returned lambda takes a row index, looks up that
 * Login and shows LoginDetailContent inside a rounded, half-transparent panel with a soft border.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Login
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The result fits a LazyItemScope item slot taking an Int; the index must be below items.size, or
 * the list lookup throws.
 */
@Composable
internal fun LoginsTabItem(
    items: List<Login>,
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    profileId: String,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val l = items[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp), color = ThemeColors.panel.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) { LoginDetailContent(scope, onToast, profileId, l) }
}
