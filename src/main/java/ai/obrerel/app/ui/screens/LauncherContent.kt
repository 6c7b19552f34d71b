/*
 * Renders a launcher form whose fields are all hoisted: the caller owns every state holder, and
 * this composable only reads and writes them through delegated properties. The picker row sets an
 * agent id or a molg id, and the mode switch decides whether the schedule fields are shown. The
 * button checks the inputs, then calls either onLaunch or onSchedule and clears the prompt.
 * Validation messages go into hint, which is shown under the button.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Molg
import ai.obrerel.app.data.Profile
import ai.obrerel.app.ui.SolidButton
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Body of the launcher: type a task, pick who runs it and where it runs,
 * and either run it now or on a schedule.
 */
@Composable
fun LauncherContent(
    chosen: Agent?,
    chosenMolg: Molg?,
    agents: List<Agent>,
    molgs: List<Molg>,
    targetOptions: List<Pair<String, String>>,
    busy: Boolean,
    onLaunch: (String, String?, String?, String, String?) -> Unit,
    onSchedule: (String, String?, String, String?, String, Int, List<Int>) -> Unit,
    promptState: MutableState<String>,
    modeState: MutableState<String>,
    agentIdState: MutableState<String?>,
    molgIdState: MutableState<String?>,
    targetState: MutableState<String>,
    freqState: MutableState<String>,
    pickTimeState: MutableState<Boolean>,
    atState: MutableState<String>,
    daysState: MutableState<Set<Int>>,
    profilesState: State<List<Profile>>,
    profileIdState: MutableState<String?>,
    hintState: MutableState<String?>,
) {
    // Because these are delegates, each assignment below writes straight into the caller's holder.
    // at is only read here: tapping the time field just sets pickTime to true.
    var prompt by promptState
    var mode by modeState
    var agentId by agentIdState
    var molgId by molgIdState
    var target by targetState
    var freq by freqState
    var pickTime by pickTimeState
    val at by atState
    var days by daysState
    val profiles by profilesState
    var profileId by profileIdState
    var hint by hintState

    Column(Modifier.padding(14.dp)) {
        OutlinedTextField(
            value = prompt,
            onValueChange = { prompt = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge,
            placeholder = { Text("what should astari do?") },
            minLines = 3,
            colors = fieldColors(),
        )
        Spacer(Modifier.height(12.dp))
        ModeSwitch(mode, { mode = it })
        Spacer(Modifier.height(12.dp))
        FieldLabel("astari")
        // Label fallback: the agent's name, or its templateId if the name is blank. With no agent
        // it uses the molg's name, or "Astari" if that is blank. With neither it shows "Quick
        // task".
        PickerRow(
            chosen?.name?.ifBlank { chosen.templateId } ?: chosenMolg?.name?.ifBlank { "Astari" } ?: "Quick task",
            chosen?.avatar ?: chosenMolg?.avatar,
            buildList<Triple<String?, String?, Map<String, Any?>?>> {
                // The null id stands for Quick task, so choosing it clears both agentId and molgId
                // through the callback below.
                add(Triple(null, "Quick task", null))
                // Agents whose mode is "conversational" are left out of the picker.
                for (a in agents.filter { it.mode != "conversational" }) add(Triple(a.id, a.name.ifBlank { a.templateId }, a.avatar))
                for (m in molgs) add(Triple(m.id, m.name.ifBlank { "Astari" }, m.avatar))
            },
            { id ->
                agentId = id?.takeIf { pid -> agents.any { it.id == pid } }
                // The id is checked against each list on its own, so an id that exists in only one
                // list leaves the other id null.
                molgId = id?.takeIf { pid -> molgs.any { it.id == pid } }
            },
        )
        Spacer(Modifier.height(10.dp))
        FieldLabel("run in")
        // Shows the label of the option whose key equals target. An unknown target displays "a
        // cloud browser" but leaves target unchanged.
        SelectRow(targetOptions.firstOrNull { it.first == target }?.second ?: "a cloud browser", targetOptions, { target = it })
        if (mode == "schedule") {
            Spacer(Modifier.height(10.dp))
            FieldLabel("how often")
            // Uses the same key-to-label lookup as the target row, falling back to the label
            // "Daily".
            SelectRow(FREQ.firstOrNull { it.first == freq }?.second ?: "Daily", FREQ, { freq = it })
            Spacer(Modifier.height(10.dp))
            FieldLabel(if (freq == "days") "at (your time)" else "starting at (your time)")
            Surface(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).clickable { pickTime = true },
                shape = RoundedCornerShape(9.dp),
                color = Color(0x08E8E4D8),
                border = BorderStroke(1.dp, ThemeColors.line),
            ) {
                Text(at, modifier = Modifier.padding(10.dp, 10.dp), style = MaterialTheme.typography.bodyMedium)
            }
            if (freq == "days") {
                Spacer(Modifier.height(10.dp))
                FieldLabel("on days")
                // Tapping a day toggles it, for example {1,3} with 3 tapped gives {1}. Being a
                // Set, it never holds duplicates.
                DayChips(days, { d -> days = if (days.contains(d)) days - d else days + d })
            }
            // The identity picker appears only in schedule mode and only when profiles exist. Its
            // "" key means "no identity" and is stored as null.
            if (profiles.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                FieldLabel("run as (logins)")
                SelectRow(
                    profiles.firstOrNull { it.id == profileId }?.name ?: "no identity",
                    listOf("" to "no identity") + profiles.map { it.id to it.name.ifBlank { "Untitled" } },
                    { v -> profileId = v.ifBlank { null } },
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        SolidButton(
            text = if (busy && mode == "now") "Launching\u2026" else if (busy) "Scheduling\u2026" else if (mode == "now") "Launch Astari" else "Schedule run",
            onClick = {
                val text = if (prompt.isBlank()) "Run this Astari now." else prompt

                when {
                    // A blank prompt is accepted only when an agent is picked, or a molg when running
                    // now (a schedule takes no molg); it is then sent as "Run this Astari now."
                    prompt.isBlank() && agentId == null && (molgId == null || mode == "schedule") -> hint = "Describe a task, or pick one of your Obrerel to run its standing orders."
                    // This check runs only after the blank-prompt check has passed, and only for
                    // the "days" frequency.
                    mode == "schedule" && freq == "days" && days.isEmpty() -> hint = "Pick at least one day."
                    mode == "now" -> {
                        hint = null
                        // An immediate launch ignores profileId and uses the agent's own profile,
                        // or else the molg's.
                        onLaunch(text, agentId, molgId, target, chosen?.profileId ?: chosenMolg?.profileId)
                        // The prompt is cleared once the call is handed off, but mode, picks and
                        // schedule fields are kept.
                        prompt = ""
                    }
                    else -> {
                        // molgId is not passed to onSchedule. A non-numeric freq such as "days"
                        // becomes 1440. Days are sent sorted, so {5,1,3} is sent as [1,3,5], and
                        // an empty list is sent for any other frequency.
                        hint = null
                        // A schedule runs as the picked login, else as the agent's own.
                        onSchedule(
                            text,
                            agentId,
                            target,
                            profileId ?: chosen?.profileId,
                            at,
                            freq.toIntOrNull() ?: 1440,
                            if (freq == "days") days.sorted() else emptyList(),
                        )
                        prompt = ""
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
        // A hint stays visible until a later press passes validation and clears it.
        hint?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = ThemeColors.amber, style = MaterialTheme.typography.labelSmall)
        }
    }
}
