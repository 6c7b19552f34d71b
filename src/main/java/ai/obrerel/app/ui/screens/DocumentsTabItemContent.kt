/*
 * Draws one document row in a lazy list. The row is a full-width rounded panel with a soft border.
 * It passes the scope, profile id, item, reload counter and toast callback on to
 * DocumentsTabItemDetail, which handles the row's contents and actions.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.DocMeta
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.DocumentsTabItemContent(
    items: List<DocMeta>,
    index: Int,
    scope: CoroutineScope,
    profileId: String,
    reload: MutableState<Int>,
    onToast: (String?) -> Unit,
) {
    // The index must be inside items; an index past the end throws instead of drawing an empty
    // row.
    val meta = items[index]
    // The panel colour is used at half opacity, so the row shows as a faint card over the
    // background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        DocumentsTabItemDetail(scope, profileId, meta, reload, onToast)
    }
}
