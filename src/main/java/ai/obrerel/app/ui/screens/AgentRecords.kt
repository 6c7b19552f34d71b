/*
 * Shows one agent's ledger records as a filterable, paged list of cards that expand when tapped.
 * AgentRecords loads every record once per agent id through Api.records and keeps Compose state
 * for the loaded list, the load error, the active status filter, the one expanded record id and
 * the number of rows shown. From the loaded list it derives per-status counts for the chips and a
 * filtered, newest-first list that it cuts to the shown count. RecordCard builds each card from
 * the template's record columns and hands link taps back to AgentRecords, which launches them.
 * money, relative and stamp format amounts and times for the cards.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.LedgerRecord
import ai.obrerel.app.data.Template
import ai.obrerel.app.ui.theme.ThemeColors

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * An Astari's ledger records, newest first, with status filter chips and
 * paging. Read-only. Labelled from the template's vocabulary.
 */
private const val PAGE = 25
/**
 * PAGE is how many rows show at first or after a filter change, and PAGE_MORE is how many each
 * "Show more" tap adds, so 25 rows become 75 after one tap.
 */
private const val PAGE_MORE = 50

/**
 * Every remember here is keyed on agent.id, so switching agents clears the list, the error, the
 * filter and the expanded card before the new load.
 */
@Composable
fun AgentRecords(agent: Agent, template: Template) {
    val ctx = LocalContext.current
    // All records; chips + paging slice below.
    var all by remember(agent.id) { mutableStateOf<List<LedgerRecord>?>(null) }
    var error by remember(agent.id) { mutableStateOf<String?>(null) }
    var filter by remember(agent.id) { mutableStateOf<String?>(null) }   // status; null = all
    // Holds the id of the one expanded card, so opening another card collapses the previous one.
    var open by remember(agent.id) { mutableStateOf<String?>(null) }
    // Also keyed on filter, so picking a chip resets the list to the first PAGE rows.
    var shown by remember(agent.id, filter) { mutableStateOf(PAGE) }

    // On failure the list stays null, so the screen keeps its loading branch but shows the error
    // text in place of the spinner.
    LaunchedEffect(agent.id) {
        Api.records(agent.id)
            .onSuccess { all = it }
            .onFailure { error = it.message ?: it.toString() }
    }

    // Copying the delegated state into a local val lets the null and empty checks smart-cast it.
    val rows = all
    if (rows == null) {
        Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) {
            error?.let { Text(it, color = ThemeColors.amber, style = MaterialTheme.typography.bodyMedium) }
                ?: CircularProgressIndicator(Modifier.size(22.dp), color = ThemeColors.accent, strokeWidth = 2.dp)
        }
        return
    }
    if (rows.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Nothing recorded yet", color = ThemeColors.ink, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text("Run this Astari and what it does will be listed here.",
                color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }

    // Status chips count every record, not just the current page.
    val counts = remember(rows) { rows.groupingBy { it.status }.eachCount() }
    // A null filter keeps every record. The list is sorted by the at timestamp, highest first, and
    // its size drives the "Show more" count.
    val newestFirst = remember(rows, filter) {
        rows.filter { filter == null || it.status == filter }
            .sortedByDescending { it.at }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(template.recordTitle, color = ThemeColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("${rows.size} total", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(10.dp))

        // Status filter chips — only statuses actually present.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The "All" chip always counts the whole list. Tapping any chip only sets filter, and
            // the keyed remembers do the rest.
            StatusChip("All", rows.size, filter == null) { filter = null }
            // A chip shows the template's label for its status, else the raw status, else
            // "Unlabelled" when the status is blank.
            counts.forEach { (s, n) ->
                StatusChip(template.statuses[s] ?: s.ifBlank { "Unlabelled" }, n, filter == s) { filter = s }
            }
        }
        Spacer(Modifier.height(10.dp))

        newestFirst.take(shown).forEach { r ->
            val expanded = open == r.id
            // Tapping a card toggles it open or closed. Links open through an ACTION_VIEW intent,
            // and runCatching drops any failure to start it.
            RecordCard(r, template, expanded, onClick = { open = if (open == r.id) null else r.id }) { url ->
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            Spacer(Modifier.height(8.dp))
        }
        // For example, with 60 filtered rows and 25 shown the button reads "35 older". After one
        // tap 75 are shown and the button goes away.
        if (newestFirst.size > shown) {
            Surface(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).clickable { shown += PAGE_MORE },
                shape = RoundedCornerShape(9.dp), color = Color(0x08E8E4D8),
                border = BorderStroke(1.dp, ThemeColors.line),
            ) {
                Text("Show more  (${newestFirst.size - shown} older)",
                    Modifier.padding(vertical = 11.dp), color = ThemeColors.dim, fontSize = 12.5.sp,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
private fun StatusChip(s: String, n: Int, active: Boolean, onClick: () -> Unit) {
    // An active chip gets a brighter background and ink text. The count always stays faint.
    Row(
        Modifier.clip(RoundedCornerShape(20.dp))
            .background(if (active) Color(0x1FE8E4D8) else Color(0x08E8E4D8))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(s, color = if (active) ThemeColors.ink else ThemeColors.dim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text("$n", color = ThemeColors.faint, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
internal fun RecordCard(r: LedgerRecord, t: Template, expanded: Boolean, onClick: () -> Unit, onOpenLink: (String) -> Unit) {
    // Column roles: the first primary column, the "plain" columns (not primary, blank type) and
    // the first column formatted as money.
    val cols = t.recordColumns
    val primaryCol = cols.firstOrNull { it.primary }
    val noteCols = cols.filter { !it.primary && it.type.isBlank() }
    val noteCol = noteCols.firstOrNull()
    val moneyCol = cols.firstOrNull { it.format == "money" }

    // The title prefers the primary column, then the first plain column
    // unless that column is keyed "note"; a "note" column only ever shows
    // as the subtitle.
    val primaryValue = primaryCol?.key?.let { r.fields[it] }?.takeIf { it.isNotBlank() }
    val noteValue = noteCol?.key?.let { r.fields[it] }?.takeIf { it.isNotBlank() }
    val noteLead = noteValue?.takeIf { noteCol?.key != "note" }
    val title = primaryValue
        ?: noteLead
        ?: r.fields["_label"]?.takeIf { it.isNotBlank() }
        ?: r.fields["key"]?.takeIf { it.isNotBlank() }
        ?: "—"

    // Worked case: with no primary value and a first plain column keyed "note" holding "x",
    // noteLead is null. The title then falls back to _label or key, and "x" becomes the subtitle.
    // With a primary value, the subtitle is the first plain value, which may be null. Otherwise
    // the key is shown, but only when it differs from the title.
    val subtitle = when {
        primaryValue != null -> noteValue
        noteValue != null && noteLead == null -> noteValue
        else -> r.fields["key"]?.takeIf { it.isNotBlank() && it != title }
    }

    // Statuses with no tone, or an unrecognised one, fall back to faint. Only the warn and bad
    // tones also tint the card border.
    val tone = when (t.statusTones[r.status]) {
        "good" -> ThemeColors.mint
        "warn" -> ThemeColors.amber
        "bad" -> ThemeColors.red
        else -> ThemeColors.faint
    }
    val statusLabel = t.statuses[r.status] ?: r.status.ifBlank { "no status" }

    // Archived records draw on a fainter panel, at alpha 0.25 instead of 0.5.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = if (r.archived) 0.25f else 0.5f),
        border = BorderStroke(1.dp, if (tone == ThemeColors.amber || tone == ThemeColors.red) tone.copy(alpha = 0.35f) else ThemeColors.lineSoft),
    ) {
        Column(Modifier.padding(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.clip(RoundedCornerShape(5.dp)).background(tone.copy(alpha = 0.14f))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                ) {
                    Text(statusLabel, color = tone, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.weight(1f))
                // An at of zero or less counts as having no time, so neither the relative label
                // nor the full stamp is drawn.
                if (r.at > 0) Text(relative(r.at), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(7.dp))
            // Expanding the card lets the title and subtitle wrap onto more lines in place of
            // truncating at one.
            Text(title, color = ThemeColors.ink, fontWeight = FontWeight.SemiBold,
                maxLines = if (expanded) 3 else 1)
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = ThemeColors.dim, maxLines = if (expanded) 4 else 1,
                    style = MaterialTheme.typography.bodyMedium)
            }
            (moneyCol?.key)?.let { k ->
                r.fields[k]?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(money(it), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                }
            }

            if (expanded) {
                // The remaining plain columns, then the note, the name it was
                // sent as, the full timestamp and the link.
                noteCols.drop(1).forEach { c ->
                    r.fields[c.key]?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(c.label.lowercase(), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                        Text(it, color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The record note is skipped when it repeats the subtitle word for word.
                if (r.note.isNotBlank() && r.note != subtitle) {
                    Spacer(Modifier.height(8.dp))
                    Text("note", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                    Text(r.note, color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
                }
                r.fields["resumeName"]?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text("sent as", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                    Text(it, color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
                }
                if (r.at > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(stamp(r.at), color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                }
                r.url.takeIf { it.isNotBlank() }?.let { url ->
                    Spacer(Modifier.height(10.dp))
                    Text("Open ↗",
                        modifier = Modifier.clip(RoundedCornerShape(7.dp))
                            .clickable { onOpenLink(if (url.startsWith("http")) url else "https://$url") }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = ThemeColors.accent, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/** Formats a dollar amount or range with grouped digits: "100000-300000" →
 *  "$100,000 – $300,000". Falls back to the trimmed value if it isn't numeric. */
internal fun money(raw: String): String {
    // Traces: "$1,500" matches the single pattern and gives "$1,500". "100000 to 300000" matches
    // the range pattern, because the separator class accepts any run of the characters - – — t o,
    // and gives "$100,000 – $300,000". A value that fails to parse comes back trimmed but
    // unchanged.
    val s = raw.trim()
    Regex("^\\$?([\\d,]+)$").find(s)?.let { m -> return fmt(m.groupValues[1]) ?: s }
    Regex("^\\$?([\\d,]+)\\s*[-–—to]+\\s*\\$?([\\d,]+)$", RegexOption.IGNORE_CASE).find(s)?.let { m ->
        val a = fmt(m.groupValues[1]); val b = fmt(m.groupValues[2])
        if (a != null && b != null) return "$a – $b"
    }
    return s
}

/**
 * Drops the commas and parses the rest as a Long. It returns null for a comma-only group or a
 * value too large for a Long, which sends money to its fallback. The grouping separator comes from
 * the default locale.
 */
private fun fmt(digits: String): String? = digits.replace(",", "").toLongOrNull()?.let { "$" + "%,d".format(it) }

/** How long ago [ms] was: "now", then minutes, hours, days and weeks ("5m", "3h", "2d", "4w"). */
internal fun relative(ms: Long, now: Long = System.currentTimeMillis()): String {
    // Elapsed whole minutes, floored at zero so future times read "now". For example, 90 minutes
    // gives "1h" and 3000 minutes gives "2d", since 3000 / 1440 = 2.
    val m = (now - ms).coerceAtLeast(0) / 60_000
    return when {
        m < 1 -> "now"
        m < 60 -> "${m}m"
        m < 60 * 24 -> "${m / 60}h"
        m < 60 * 24 * 7 -> "${m / (60 * 24)}d"
        else -> "${m / (60 * 24 * 7)}w"
    }
}

/**
 * A new formatter is built on each call, using the device locale and the default time zone.
 */
private fun stamp(ms: Long): String = SimpleDateFormat("EEE d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(ms))
