package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Run
import androidx.compose.runtime.MutableState

// Opens the run's card, or closes it when it is already open.
internal class OpenRunToggle(private val run: Run, private val open: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Because open holds a single id, at most one card is open.
        open.value = if (open.value == run.id) null else run.id
    }
}
