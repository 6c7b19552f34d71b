package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Connections
import ai.obrerel.app.ui.GhostButton
import ai.obrerel.app.ui.SolidButton
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The apps that can be connected, for one identity ([scopeId]) or for every identity (null). */
@Composable
internal fun AppsTab(scopeId: String?, onToast: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val list = remember { mutableStateOf<Connections?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(scopeId, reload.value) {
        Api.connectionsList(listOfNotNull(scopeId)).onSuccess { list.value = it }.onFailure { onToast("Couldn't load apps: ${it.message}") }
    }
    val c = list.value ?: Connections()
    val entries = c.available.entries.toList()
    val here = c.connected.filter { it.profile == scopeId }.associate { it.toolkit to it.status }
    val everywhere = c.connected.filter { it.profile == null }.associate { it.toolkit to it.status }
    val row = AppsItemContent(entries, here, scopeId, everywhere, scope, onToast, ctx, busy, reload)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (entries.isEmpty()) item {
            Text(if (list.value == null) "Loading…" else "No apps to connect.", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
        }
        items(entries.size, AppsItemKey({ it.key }, entries), AppsItemContentType(AppsNoContentType, entries)) { row(this, it) }
    }
}

/** One app: its name, its status and the action (a spinner text while busy). */
@Composable
internal fun AppRow(app: String, status: String, connected: Boolean, busy: Boolean, actionLabel: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(app, color = ThemeColors.ink, style = MaterialTheme.typography.titleSmall)
                Text(status, color = if (connected) ThemeColors.mint else ThemeColors.dim, style = MaterialTheme.typography.bodySmall)
            }
            when {
                busy -> Text("Working…", color = ThemeColors.faint, style = MaterialTheme.typography.bodySmall)
                connected -> GhostButton(actionLabel, onClick)
                else -> SolidButton(actionLabel, onClick)
            }
        }
    }
}
