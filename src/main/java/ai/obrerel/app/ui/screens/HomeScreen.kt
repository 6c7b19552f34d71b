package ai.obrerel.app.ui.screens

// PLACEHOLDER (to be replaced by the Home work, issue 6): signatures only, so the tree compiles.

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.DemoTask
import ai.obrerel.app.data.Live
import ai.obrerel.app.data.Meter
import ai.obrerel.app.data.Molg
import ai.obrerel.app.data.Usage
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

@Composable
fun HomeScreen(
    pad: PaddingValues, usage: Usage?, meter: Meter, onNewAgent: () -> Unit, onOpenAgent: (Agent) -> Unit,
    onOpenActivity: () -> Unit, onCompact: (Boolean) -> Unit, pendingAgentId: String?, onAgentOpened: () -> Unit,
) {}

@Composable
internal fun Launcher(
    agents: List<Agent>, molgs: List<Molg>, preselectId: String?, onPreselectConsumed: () -> Unit, launching: Boolean,
    onLaunch: (String, String?, String?, String, String?) -> Unit,
    onSchedule: (String, String?, String, String?, String, Int, List<Int>) -> Unit,
) {}

@Composable internal fun ModeSwitch(mode: String, onChange: (String) -> Unit) {}
@Composable internal fun FieldLabel(text: String) {}
@Composable internal fun PickerRow(label: String, avatar: Map<String, Any?>?, options: List<Triple<String?, String?, Map<String, Any?>?>>, onPick: (String?) -> Unit) {}
@Composable internal fun SelectRow(label: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {}
internal val FREQ: List<Pair<String, String>> = listOf("1440" to "Daily")
@Composable internal fun DayChips(days: Set<Int>, onToggle: (Int) -> Unit) {}
@Composable internal fun DemoTasks(tasks: List<DemoTask>, meter: Meter, launching: Boolean, onPick: (DemoTask) -> Unit) {}
@Composable internal fun RunTab(live: Live, selected: Boolean, onClick: () -> Unit) {}
@Composable internal fun ErrorCard(message: String) {}
@Composable internal fun FeedLine(line: Map<String, Any>, prev: Map<String, Any>?) {}
