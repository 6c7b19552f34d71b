package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.DemoTask
import ai.obrerel.app.data.Live
import ai.obrerel.app.data.Meter
import ai.obrerel.app.ui.BotAvatar
import ai.obrerel.app.ui.Md
import ai.obrerel.app.ui.theme.ThemeColors
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The example tasks; a tap launches one (not while a launch is under way or the cloud minutes are spent). */
@Composable
internal fun DemoTasks(tasks: List<DemoTask>, meter: Meter, launching: Boolean, onPick: (DemoTask) -> Unit) {
    if (tasks.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel("try an example")
        for (t in tasks) {
            Surface(
                onClick = { onPick(t) },
                enabled = !launching && !meter.cloudExhausted,
                shape = RoundedCornerShape(10.dp),
                color = ThemeColors.panel.copy(alpha = 0.35f),
                border = BorderStroke(1.dp, ThemeColors.lineSoft),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 9.dp)) {
                    Text(t.title, color = ThemeColors.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(t.prompt, color = ThemeColors.faint, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (meter.cloudExhausted) Text("No cloud minutes left on the ${meter.plan.label} plan.", color = ThemeColors.amber, style = MaterialTheme.typography.labelSmall)
    }
}

/** One live run in the runs row: its bot, name and status. */
@Composable
internal fun RunTab(live: Live, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) ThemeColors.accent.copy(alpha = 0.13f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) ThemeColors.accent else ThemeColors.line),
    ) {
        Row(
            Modifier.padding(start = 5.dp, end = 11.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BotAvatar(feature = live.botAvatar?.get("feature") as? String ?: "plain", color = live.botAvatar?.get("color") as? String ?: "sea", size = 20.dp, animated = false)
            Text(live.botName.ifBlank { "Astari" }, color = ThemeColors.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(live.status, color = statusColor(live.status), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

internal fun statusColor(status: String): Color = when (status) {
    "awaiting" -> ThemeColors.amber
    "failed" -> ThemeColors.red
    "done" -> ThemeColors.mint
    "running", "queued" -> ThemeColors.accent
    else -> ThemeColors.faint
}

/** A store or listener failure (Repo.lastError). */
@Composable
internal fun ErrorCard(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = ThemeColors.red.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, ThemeColors.red.copy(alpha = 0.4f)),
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("!", color = ThemeColors.red, fontWeight = FontWeight.Bold)
            Text(message, color = ThemeColors.red, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private val CLOCK = SimpleDateFormat("HH:mm:ss", Locale.US)
private val KIND = mapOf("step" to "step", "say" to "says", "ask" to "asks", "answer" to "you", "done" to "done", "error" to "error")

/** One live log line; a new kind (or the first line) starts with its time and kind. */
@Composable
internal fun FeedLine(line: Map<String, Any>, prev: Map<String, Any>?) {
    val kind = line["kind"] as? String ?: "step"
    val text = line["text"] as? String ?: ""
    val turn = prev == null || prev["kind"] != kind
    Column(Modifier.fillMaxWidth().padding(top = if (turn) 10.dp else 3.dp)) {
        if (turn) {
            Text(
                CLOCK.format(Date((line["at"] as? Number)?.toLong() ?: 0L)) + "  " + (KIND[kind] ?: kind),
                color = ThemeColors.faint, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            )
        }
        when (kind) {
            "say", "done" -> Markdown(text)
            "ask" -> Text(text, color = ThemeColors.amber, style = MaterialTheme.typography.bodyMedium)
            "answer" -> Text("↳ $text", color = ThemeColors.mint, style = MaterialTheme.typography.bodyMedium)
            "error" -> Text(text, color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium)
            else -> {
                Text(text, color = ThemeColors.dim, style = MaterialTheme.typography.bodySmall)
                (line["url"] as? String)?.let { Text(it, color = ThemeColors.faint, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/** The agent's markdown: code blocks on a panel, the rest as text whose links open in the browser. */
@Composable
private fun Markdown(text: String) {
    val ctx = LocalContext.current
    for (b in Md.blocks(text)) {
        if (b.isCode) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                color = ThemeColors.panel,
                border = BorderStroke(1.dp, ThemeColors.lineSoft),
            ) { Text(b.text, Modifier.padding(10.dp), color = ThemeColors.mint, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        } else {
            @Suppress("DEPRECATION")
            ClickableText(b.text, style = MaterialTheme.typography.bodyMedium.copy(color = ThemeColors.ink)) { off ->
                b.text.getStringAnnotations("url", off, off).firstOrNull()?.let {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.item)))
                }
            }
        }
    }
}
