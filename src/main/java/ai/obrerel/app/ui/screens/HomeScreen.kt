package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Live
import ai.obrerel.app.data.Meter
import ai.obrerel.app.data.Repo
import ai.obrerel.app.data.Usage
import ai.obrerel.app.ui.BotAvatar
import ai.obrerel.app.ui.GhostButton
import ai.obrerel.app.ui.SolidButton
import ai.obrerel.app.ui.ViewTitle
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Live statuses of a run that has not ended. */
private val ACTIVE = setOf("queued", "running", "awaiting")

/**
 * Home: the launcher, the example tasks, the runs going now and the live view of one of them,
 * which can be opened full-screen (the shell's top bar is then hidden through [onCompact]).
 */
@Composable
fun HomeScreen(
    pad: PaddingValues, usage: Usage?, meter: Meter, onNewAgent: () -> Unit, onOpenAgent: (Agent) -> Unit,
    onOpenActivity: () -> Unit, onCompact: (Boolean) -> Unit, pendingAgentId: String?, onAgentOpened: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val agents = Repo.agents().collectAsState()
    val molgs = Repo.molgs().collectAsState()
    val demoTasks = Repo.demoTasks().collectAsState()
    val live by Repo.live().collectAsState()
    val lastError by Repo.lastError.collectAsState()
    val launching = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    ShowToasts(toast)
    val selectedRun = remember { mutableStateOf<String?>(null) }
    var full by remember { mutableStateOf(false) }

    // The picked run while it goes, else the newest run going, else the picked run after it ended
    // (so its last lines can be read). The row holds the runs going and the one shown.
    val picked = live.firstOrNull { it.runId == selectedRun.value }
    val shown = picked?.takeIf { it.status in ACTIVE } ?: live.firstOrNull { it.status in ACTIVE } ?: picked
    val active = live.filter { it.status in ACTIVE || it.runId == shown?.runId }
    // The run on screen becomes the picked one, and answers go to it.
    LaunchedEffect(shown?.runId) { shown?.let { selectedRun.value = it.runId; Repo.watchRun(it.runId) } }
    val compact = full && shown != null
    LaunchedEffect(compact) { onCompact(compact) }
    BackHandler(compact) { full = false }

    Box(Modifier.fillMaxSize().padding(pad)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!compact) {
                item { ViewTitle("Home") { GhostButton("+ New agent", onNewAgent) } }
                lastError?.let { err -> item { HomeScreenErrorItem(err).run { Content() } } }
                item { LauncherItem(pendingAgentId, onAgentOpened, scope, agents, molgs, launching, toast)(this) }
                item { HomeScreenDemoTasksItem(meter, scope, demoTasks, launching, toast).run { Content() } }
                if (active.isNotEmpty()) {
                    item {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { FieldLabel("live runs") }
                            Text("history →", Modifier.clickable(onClick = onOpenActivity), color = ThemeColors.dim, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    item { HomeScreenRunsRow(active, shown, scope, selectedRun).run { Content() } }
                }
            }
            if (shown != null) liveView(shown, compact, { full = it }, scope, toast)
        }
    }
}

/** The live view of [shown]: head (status, stop, full-screen), frame, log, and the answer box while it waits. */
private fun LazyListScope.liveView(shown: Live, full: Boolean, onFull: (Boolean) -> Unit, scope: CoroutineScope, toast: MutableState<String?>) {
    item { LiveHead(shown, full, onFull, scope, toast) }
    if (shown.frame.isNotBlank()) item { LiveFrame(shown.frame) }
    @Suppress("UNCHECKED_CAST")
    val lines = shown.log as List<Map<String, Any>>
    val feed = FeedLineItem(lines)
    // Inline the last few lines; full-screen the whole log.
    val from = if (full) 0 else (lines.size - 5).coerceAtLeast(0)
    items(lines.size - from) { i -> with(feed) { invoke(from + i) } }
    if (shown.awaiting != null) item { AnswerBox(scope, toast) }
}

@Composable
private fun LiveHead(shown: Live, full: Boolean, onFull: (Boolean) -> Unit, scope: CoroutineScope, toast: MutableState<String?>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BotAvatar(
                    feature = shown.botAvatar?.get("feature") as? String ?: "plain",
                    color = shown.botAvatar?.get("color") as? String ?: "sea",
                    size = 30.dp,
                    bobbing = shown.status == "running",
                )
                Column(Modifier.weight(1f)) {
                    Text(shown.botName.ifBlank { "Astari" }, color = ThemeColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("${shown.status} · step ${shown.stepNo}", color = statusColor(shown.status), fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
                }
                if (shown.status in ACTIVE) GhostButton("Stop", { scope.launch { stopRunToast(shown, toast) } })
                IconButton(onClick = { onFull(!full) }) { Text(if (full) "✕" else "⤢", color = ThemeColors.ink, fontSize = 16.sp) }
            }
            if (shown.action.isNotBlank()) {
                Text(shown.action, Modifier.padding(top = 8.dp), color = ThemeColors.dim, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The page the run is on, decoded off the main thread; the last frame stays until the next one is ready. */
@Composable
private fun LiveFrame(frame: String) {
    val bmp by produceState<ImageBitmap?>(null, frame) { value = withContext(Dispatchers.Default) { FrameBitmapDecoder(frame).decode() } }
    bmp?.let {
        Image(
            it, "current page",
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, ThemeColors.lineSoft, RoundedCornerShape(10.dp)),
            contentScale = ContentScale.FillWidth,
        )
    }
}

@Composable
private fun AnswerBox(scope: CoroutineScope, toast: MutableState<String?>) {
    var answer by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel("waiting for your answer")
        OutlinedTextField(
            value = answer,
            onValueChange = { answer = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("your answer") },
            colors = fieldColors(),
        )
        SolidButton("Send answer", onClick = {
            val text = answer
            answer = ""
            scope.launch { runCatching { sendRunResponse(text) }.onFailure { toast.value = "Couldn't answer: ${it.message}" } }
        }, enabled = answer.isNotBlank())
    }
}
