/*
 * Renders a phone settings form from a list of Field descriptions, choosing one input composable
 * for each field type and writing edits straight into the shared mutable values map under the
 * field's key. Each input seeds its on-screen state from that map and remembers it per key. Every
 * input except tags falls back to the field's default when the map has no value. After each user
 * edit the caller's onChange callback runs, so the caller hears about changes but handles storing
 * them. Fields that need files from a computer, and types not listed here, get a notice panel
 * instead of an input.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Field
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Dispatches on f.type. A textarea's row count is clamped to 2..8, so rows 0 gives 2 and rows 12
 * gives 8. Section headers and notice panels render without a key, but every input composable
 * returns without drawing anything when f.key is null.
 */
@Composable
fun SettingsForm(fields: List<Field>, values: MutableMap<String, Any?>, onChange: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        for (f in fields) {
            when (f.type) {
                "section" -> SectionHeader(f.label)
                "text" -> TextField(f, values, onChange, rows = 1)
                "number" -> TextField(f, values, onChange, rows = 1, digits = true)
                "textarea" -> TextField(f, values, onChange, rows = f.rows.coerceIn(2, 8), digits = false)
                "select" -> SelectField(f, values, onChange)
                "tiers" -> TiersField(f, values, onChange)
                "tags" -> TagsField(f, values, onChange)
                "directories", "upload" -> NotOnPhone(f)
                else -> NotOnPhone(f, unknown = true)
            }
        }
    }
}

/**
 * Upper-cases the title with the root locale, so the text does not depend on the device language,
 * and draws a 1 dp divider beneath it.
 */
@Composable
private fun SectionHeader(title: String) {
    Column(Modifier.padding(top = 10.dp)) {
        Text(
            title.uppercase(Locale.ROOT),
            style = MaterialTheme.typography.labelSmall,
            color = ThemeColors.faint,
        )
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.lineSoft))
    }
}

/**
 * The "required" tag only marks the field; nothing in this form checks that a value was entered.
 */
@Composable
private fun FieldLabel(f: Field) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(f.label, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, color = ThemeColors.ink)
        if (f.required) {
            Spacer(Modifier.width(5.dp))
            Text("required", style = MaterialTheme.typography.labelSmall, color = ThemeColors.amber)
        }
    }
}

/**
 * Renders nothing, not even the spacer, when the hint is blank, so fields without a hint keep
 * tight spacing.
 */
@Composable
private fun Hint(text: String) {
    if (text.isBlank()) return
    Spacer(Modifier.height(4.dp))
    Text(text, style = MaterialTheme.typography.bodyMedium, color = ThemeColors.faint)
}

/**
 * Serves text, number and textarea fields. The draft keeps exactly what was typed, while the map
 * receives a converted value. With digits set, non-digit characters are dropped and the rest is
 * parsed as a Long, so "12a3" stores 123L and "-5" stores 5L. Input with no digits, such as "abc"
 * or an empty box, fails to parse and is stored as the raw string.
 */
@Composable
private fun TextField(f: Field, values: MutableMap<String, Any?>, onChange: () -> Unit, rows: Int, digits: Boolean = false) {
    val key = f.key ?: return
    // Starts from the stored value's string form, then the field default, then an empty string;
    // keying remember on the key keeps the draft across recompositions of the same field.
    var draft by remember(key) { mutableStateOf(values[key]?.toString() ?: f.default ?: "") }
    Column {
        FieldLabel(f)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = draft,
            onValueChange = { v ->
                draft = v
                values[key] = if (digits) v.filter { it.isDigit() }.toLongOrNull() ?: v else v
                onChange()
            },
            placeholder = { Text(f.placeholder, color = ThemeColors.faint) },
            singleLine = rows == 1,
            minLines = rows,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Hint(f.hint)
    }
}

@Composable
private fun SelectField(f: Field, values: MutableMap<String, Any?>, onChange: () -> Unit) {
    val key = f.key ?: return
    // Controls whether the dropdown menu is shown.
    var open by remember { mutableStateOf(false) }
    // Falls back from the stored value to the default, then the first option, then an empty
    // string. This fallback is only displayed and is not written to the map until the user picks
    // an item.
    var chosen by remember(key) { mutableStateOf(values[key]?.toString() ?: f.default ?: f.options.firstOrNull().orEmpty()) }
    Column {
        FieldLabel(f)
        Spacer(Modifier.height(6.dp))
        Box {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = ThemeColors.panel.copy(alpha = 0.25f),
                border = BorderStroke(1.dp, ThemeColors.line),
                modifier = Modifier.fillMaxWidth().clickable { open = true },
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A blank choice shows a faint "Choose…" prompt in place of a value.
                    Text(chosen.ifBlank { "Choose…" }, modifier = Modifier.weight(1f), color = if (chosen.isBlank()) ThemeColors.faint else ThemeColors.ink)
                    Icon(Icons.Filled.ExpandMore, null, tint = ThemeColors.faint)
                }
            }
            // Dismissing closes the menu without changing the choice or the map.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                for (o in f.options) {
                    DropdownMenuItem(
                        text = { Text(o) },
                        onClick = { chosen = o; values[key] = o; onChange(); open = false },
                    )
                }
            }
        }
        Hint(f.hint)
    }
}

/**
 * Shows the tiers as equal-width segments, with the selected tier's blurb and optional detail
 * underneath. Picking a tier stores its value under key and also every entry of its set map under
 * that entry's own key, so one choice can set several settings. Nothing is drawn when there are no
 * tiers.
 */
@Composable
private fun TiersField(f: Field, values: MutableMap<String, Any?>, onChange: () -> Unit) {
    val key = f.key ?: return
    val tiers = f.tiers
    if (tiers.isEmpty()) return
    // The active option is the value `key` holds if it names a tier; otherwise
    // the field's declared default if it names one, then the first option.
    val initial = values[key]?.toString()?.takeIf { v -> tiers.any { it.value == v } }
        ?: f.default?.takeIf { d -> tiers.any { it.value == d } }
        ?: tiers.first().value
    var chosen by remember(key) { mutableStateOf(initial) }
    // Falls back to the first tier when chosen matches none, so the blurb and detail below always
    // have a tier to read from.
    val selected = tiers.firstOrNull { it.value == chosen } ?: tiers.first()

    // Store the initial choice and its companion values when the key has no value yet.
    LaunchedEffect(key) {
        // Runs once per key after first composition. It checks only for null, so an existing
        // stored value is left as is even if it names no tier. onChange is not called for this
        // seeding.
        if (values[key] == null) {
            values[key] = chosen
            for ((k, v) in selected.set) values[k] = v
        }
    }

    Column {
        FieldLabel(f)
        Spacer(Modifier.height(8.dp))
        // Segmented control.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ThemeColors.lineSoft).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            for (t in tiers) {
                // Marks the segment that gets the accent colour and bold text.
                val on = t.value == chosen
                Surface(
                    onClick = {
                        chosen = t.value
                        values[key] = t.value
                        // Write the tier's companion fields too.
                        for ((k, v) in t.set) values[k] = v
                        onChange()
                    },
                    shape = RoundedCornerShape(7.dp),
                    color = if (on) ThemeColors.accent else Color.Transparent,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        t.label,
                        textAlign = TextAlign.Center,
                        fontSize = 13.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (on) ThemeColors.accentInk else ThemeColors.faint,
                        modifier = Modifier.padding(vertical = 10.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The blurb is always shown, in monospace; the detail appears only when it is not blank.
        Text(selected.blurb, fontSize = 12.5.sp, color = ThemeColors.dim, fontFamily = FontFamily.Monospace)
        if (selected.detail.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(selected.detail, fontSize = 12.5.sp, color = ThemeColors.faint, lineHeight = 17.sp)
        }
    }
}

/**
 * Edits a list of strings stored under key. A stored value that is not a List starts the field
 * empty. Each add or remove builds a new list, stores it in the map, then calls onChange.
 */
@Composable
private fun TagsField(f: Field, values: MutableMap<String, Any?>, onChange: () -> Unit) {
    val key = f.key ?: return
    @Suppress("UNCHECKED_CAST")
    val list = (values[key] as? List<String>) ?: emptyList()
    // Seeded once per key from the stored list; after that, this state is the source for what is
    // shown.
    var tags by remember(key) { mutableStateOf(list) }
    var draft by remember(key) { mutableStateOf("") }
    Column {
        FieldLabel(f)
        Spacer(Modifier.height(6.dp))
        if (tags.isNotEmpty()) {
            FlowRowSimple(tags) { t ->
                Surface(shape = RoundedCornerShape(999.dp), color = ThemeColors.accent.copy(alpha = 0.13f), modifier = Modifier.padding(end = 6.dp, bottom = 6.dp)) {
                    Row(Modifier.padding(start = 10.dp, end = 4.dp, top = 5.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(t, color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.width(2.dp))
                        // List minus drops the first entry equal to t; commit never adds
                        // duplicates.
                        IconButton(onClick = { tags = tags - t; values[key] = tags; onChange() }, modifier = Modifier.height(24.dp).width(24.dp)) {
                            Icon(Icons.Filled.Close, null, tint = ThemeColors.faint, modifier = Modifier.height(14.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        // Trims the draft and adds it only when it is non-empty and not already present. For
        // example, "  red " becomes "red", and a second "red" is ignored. The draft is cleared in
        // every case, including rejected input.
        fun commit() { val t = draft.trim(); if (t.isNotEmpty() && t !in tags) { tags = tags + t; values[key] = tags; onChange() }; draft = "" }
        // The Add button and the keyboard Done action both go through commit, so both paths apply
        // the same checks.
        OutlinedTextField(
            value = draft, onValueChange = { draft = it },
            placeholder = { Text(f.placeholder.ifBlank { "Add one and press done" }, color = ThemeColors.faint) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { TextButton(onClick = { commit() }) { Text("Add") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { commit() }),
            colors = fieldColors(),
        )
        Hint(f.hint)
    }
}

// Lays the items out in rows of two.
@Composable
private fun <T> FlowRowSimple(items: List<T>, content: @Composable (T) -> Unit) {
    Column {
        var row = ArrayList<T>()
        val rows = ArrayList<List<T>>()
        // Example: five items give rows of 2, 2 and 1. The copy made by toList is what gets
        // stored, and the leftover partial row is added after the loop.
        for (i in items) { row.add(i); if (row.size == 2) { rows.add(row.toList()); row = ArrayList() } }
        if (row.isNotEmpty()) rows.add(row.toList())
        for (r in rows) Row(verticalAlignment = Alignment.Top) { for (i in r) content(i) }
    }
}

/**
 * Used for directories and upload fields, and with unknown set for any unrecognized type. It shows
 * the label and a notice instead of an input, and never writes to values.
 */
@Composable
private fun NotOnPhone(f: Field, unknown: Boolean = false) {
    Column {
        FieldLabel(f)
        Spacer(Modifier.height(6.dp))
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = ThemeColors.panel.copy(alpha = 0.35f),
            border = BorderStroke(1.dp, ThemeColors.lineSoft),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The unknown flag chooses between the update-the-app message and the
            // needs-files-from-a-computer message.
            Text(
                if (unknown) "This setting is newer than your app — update Corvana, or edit it on corvana.example."
                else "Set this on corvana.example — it needs files from your computer.",
                modifier = Modifier.padding(13.dp),
                color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium,
            )
        }
        Hint(f.hint)
    }
}
