package ai.obrerel.app.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext

/** Shows each message a piece sets in [toast] once, as a toast, then clears it. */
@Composable
internal fun ShowToasts(toast: MutableState<String?>) {
    val ctx = LocalContext.current
    LaunchedEffect(toast.value) {
        toast.value?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); toast.value = null }
    }
}
