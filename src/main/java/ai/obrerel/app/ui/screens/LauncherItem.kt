/*
 * Turns the Launcher card's launch and schedule callbacks into API calls run on the supplied
 * coroutine scope. Both callbacks follow the same order: raise the shared launching flag, call the
 * API, lower the flag once the call returns, then write a success or failure message into the
 * shared toast state.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Molg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wires the Launcher card's mutable state to API calls, handing the result
// back as a toast.
internal class LauncherItem(
    private val preselectId: String?,
    private val onPreselectConsumed: () -> Unit,
    private val scope: CoroutineScope,
    private val agents: State<List<Agent>>,
    private val molgs: State<List<Molg>>,
    private val launching: MutableState<Boolean>,
    private val toast: MutableState<String?>,
) {
    /**
     * Reading each State's value during composition makes the card recompose when the agents, the
     * molgs or the launching flag change.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Launcher(
            agents.value,
            molgs.value,
            preselectId,
            onPreselectConsumed,
            launching.value,
            onLaunch = { prompt, agentId, molgId, target, profileId ->
                launching.value = true
                scope.launch {
                    val r = Api.launch(prompt, target, agentId, molgId, profileId)
                    // Cleared before the toast is set, whether the call succeeded or failed.
                    launching.value = false
                    toast.value = r.fold({ "Launched — watch it below." }, { "Couldn't launch: ${it.message}" })
                }
            },
            onSchedule = { prompt, agentId, target, profileId, at, every, days ->
                launching.value = true
                scope.launch {
                    // The schedule timing fields are passed by position, while agentId and
                    // profileId are passed by name.
                    val r = Api.createSchedule(prompt, target, at, every, days, agentId = agentId, profileId = profileId)
                    launching.value = false
                    toast.value = r.fold(
                        { "Scheduled — it'll show up under Activity → Scheduled." },
                        { "Couldn't schedule: ${it.message}" },
                    )
                }
            },
        )
    }
}
