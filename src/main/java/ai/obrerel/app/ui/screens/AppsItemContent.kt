/*
 * Renders one row of an app list and runs the connect or disconnect flow for it. `invoke` reads
 * the entry at `index`, derives the status text from whether the app key is in `here` or
 * `everywhere`, and gives `AppRow` a click handler. That handler sets the shared `busy` to the app
 * key and launches a coroutine. The coroutine either disconnects, or fetches a sign-in link, opens
 * it and polls until the connection is active. Every exit path clears `busy`, and each success
 * increments `reload`.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppsItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val here: Map<String, String>,
    private val scopeId: String?,
    private val everywhere: Map<String, String>,
    private val scope: CoroutineScope,
    private val onToast: (String) -> Unit,
    private val context: Context,
    private val busy: MutableState<String?>,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val app = items[index].key
        val label = items[index].value
        val connected = app in here
        // An app counts as inherited only when a scope is selected, for example when it is absent
        // from `here` but present in `everywhere`.
        val inherited = !connected && scopeId != null && app in everywhere
        val status = when {
            connected && scopeId == null -> "connected · every identity"
            connected -> "connected to this identity"
            inherited -> "inherited from Everywhere"
            else -> "not connected"
        }
        // Only the row whose key equals the shared `busy` value shows loading, so at most one row
        // spins at a time.
        val loading = busy.value == app
        AppRow(
            app = label,
            status = status,
            connected = connected,
            busy = loading,
            actionLabel = if (connected) "Disconnect" else if (inherited) "Connect own" else "Connect",
            onClick = {
                busy.value = app
                scope.launch {
                    if (connected) {
                        Api.connectionDisconnect(app, scopeId).fold(
                            onSuccess = { onToast("Disconnected"); reload.value = reload.value + 1 },
                            onFailure = { onToast("Couldn't disconnect: ${it.message}") },
                        )
                        busy.value = null
                        return@launch
                    }
                    // On failure this clears `busy` before returning, which keeps the row from
                    // staying in the loading state.
                    val (url, id) = Api.connectionLink(app, scopeId)
                        .getOrElse { onToast("Couldn't start that: ${it.message}"); busy.value = null; return@launch }
                    if (url.isBlank()) { onToast("The service didn't return a sign-in link."); busy.value = null; return@launch }
                    // If no activity can open the link, the exception is swallowed and polling
                    // still goes ahead.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                    onToast("Approve it in your browser, then come back.")
                    var done = false
                    // Poll up to 60 times, 2.5 s apart, until the connection reports ACTIVE.
                    repeat(60) {
                        // After success, the remaining iterations skip both the delay and the
                        // request.
                        if (!done) {
                            delay(2500)
                            val st = Api.connectionStatus(id).getOrNull()
                            if (st == "ACTIVE") { done = true; reload.value = reload.value + 1; onToast("Connected") }
                        }
                    }
                    busy.value = null
                    if (!done) onToast("Still not connected — reopen the app tab to try again.")
                }
            },
        )
    }
}
