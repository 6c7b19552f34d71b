/*
 * Saves the agent form as a suspend call. It patches the agent when one exists and creates one
 * from the template otherwise. Afterwards it clears busy and records the outcome in the shared
 * dirty and error states. Success also calls onDone.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Template

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class AgentScreenSaveJob(private val values: SnapshotStateMap<String, Any?>, private val existing: Agent?, private val tpl: Template, private val name: MutableState<String>, private val avFeature: MutableState<String>, private val avColor: MutableState<String>, private val profileId: MutableState<String>, private val busy: MutableState<Boolean>, private val onDone: () -> Unit, private val dirty: MutableState<Boolean>, private val error: MutableState<String?>) {
    suspend fun run() {
        // Snapshot the current form values.
            val snapshot = values.toMap()
            val r = if (existing != null) {
                // A name of only spaces trims to empty, so the template's name is used.
                val nm = name.value.trim().ifBlank { tpl.name }
                Api.patchAgent(existing.id, snapshot, nm, avFeature.value, avColor.value, profileId.value)
            } else {
                val nm = name.value.trim().ifBlank { tpl.name }
                // map { } drops the created value and keeps only success or failure.
                Api.createAgent(tpl.id, nm, snapshot, avFeature.value, avColor.value, profileId.value).map { }
            }
            // Cleared on both success and failure, before the outcome is handled.
            busy.value = false
            r.onSuccess { dirty.value = false; onDone() }.onFailure {
                // Long messages are cut to 160 characters. A null message falls back to a fixed
                // text.
                error.value = it.message?.take(160) ?: "Couldn't save."
            }
    }
}
