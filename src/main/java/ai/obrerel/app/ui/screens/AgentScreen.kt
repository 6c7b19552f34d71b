/*
 * Builds the two screens for making an Astari: a template gallery, and an editor for one agent
 * against one template. TemplatesScreen fetches the templates when it first composes and passes
 * the pick, or the general path, back through callbacks. AgentScreen keeps its form in remembered
 * Compose state (settings map, name, look and identity), seeded from the existing agent or else
 * from the template. Every control writes that state and raises a shared dirty flag. The bottom
 * button reads the missing-field list, busy and dirty to decide whether to launch the save job,
 * and deleting goes through a confirmation dialog that calls Api.deleteAgent.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Repo
import ai.obrerel.app.data.Template
import ai.obrerel.app.ui.BotAvatar
import ai.obrerel.app.ui.botFeatures
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Edit an existing Astari, or set up a new one from the template [tpl].
 * Shows nothing when there is no template.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentScreen(existing: Agent?, tpl: Template?, onDone: () -> Unit, onBack: () -> Unit) {
    // Returning here comes before any remember call, so no form state exists until a template is
    // present; below this line tpl is smart-cast to non-null.
    if (tpl == null) return

    // Keyed on both the agent id and the template id, so switching either one discards edits and
    // reseeds the map. Editing copies every stored setting; a new agent starts empty, so each
    // required field begins in the missing list.
    val values = remember(existing?.id, tpl.id) {
        mutableStateMapOf<String, Any?>().also { m -> existing?.settings?.forEach { (k, v) -> m[k] = v } }
    }
    // Keyed only on the agent id, so the name survives a template change for the same agent; a new
    // agent starts with the template's name.
    val name = remember(existing?.id) { mutableStateOf(existing?.name ?: tpl.name) }
    val avFeature = remember(existing?.id) {
        // Fallback chain: the agent's stored "feature" if it is a String, then the template's
        // botLook entry, then "plain". A stored non-string value fails the as? cast and falls
        // through to the template.
        mutableStateOf(existing?.avatar?.get("feature") as? String ?: tpl.botLook["feature"] ?: "plain")
    }
    val avColor = remember(existing?.id) {
        // Same chain for the colour, ending in "sea".
        mutableStateOf(existing?.avatar?.get("color") as? String ?: tpl.botLook["color"] ?: "sea")
    }
    // An empty string means no identity; the dropdown's check mark and the "No identity" label
    // both rely on this.
    val profileId = remember(existing?.id) { mutableStateOf(existing?.profileId ?: "") }
    // Collected as state, so the identity list and its label recompose whenever the repository's
    // profiles change.
    val profiles by Repo.profiles().collectAsState()
    // Open flag for the identity dropdown; the dropdown's dismiss and every item click set it back
    // to false.
    val idOpen = remember { mutableStateOf(false) }
    val dirty = remember { mutableStateOf(false) } // set once any control changes
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only shows the delete dialog; the dialog below also requires an existing agent.
    val confirmDelete = remember { mutableStateOf(false) }

    // Conversational templates never save from this screen: their bottom button only closes, and
    // they never get the History tab.
    val isChatBot = tpl.mode == "conversational"
    // Existing non-conversational agents open on their history; everything else on Settings.
    val tab = remember(existing?.id) {
        mutableStateOf(if (existing != null && !isChatBot) "history" else "settings")
    }
    // Scope tied to this composition; the save and delete coroutines launched from it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition from the live values map. A field counts only when it is
    // required and has a key; a null value and a blank string both count as missing. Example:
    // required field labelled "Site" with values["site"] = "  " adds "Site" to the list.
    val missing = tpl.fields.filter { it.required && it.key != null && values[it.key]?.toString().isNullOrBlank() }.map { it.label }

    // Does nothing while fields are missing, which backs up the disabled button for non-chat
    // templates.
    val save = {
        if (missing.isEmpty()) {
            scope.launch {
                // Busy is raised and the previous error cleared before the job runs, so the button
                // shows progress and a stale message disappears.
                busy.value = true; error.value = null
                // Updates in place when editing an agent, and creates a new one otherwise; a
                // failure shows its error and keeps the screen open.
                AgentScreenSaveJob(values, existing, tpl, name, avFeature, avColor, profileId, busy, onDone, dirty, error).run()
                // Lowered after run() returns, re-enabling the button whether or not the save
                // succeeded.
                busy.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Shows the agent's name unless it is blank, then falls back to the
                        // template name ("New Astari" before it exists).
                        AgentScreenTitle(existing, tpl)(); Text(tpl.category, style = MaterialTheme.typography.labelSmall, color = ThemeColors.faint)
                    }
                },
                navigationIcon = { AgentScreenNavIcon(onBack)() },
                actions = { AgentScreenActions(existing, confirmDelete)(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.ground),
            )
        },
        bottomBar = {
            if (tab.value == "history" && existing != null) {
                // History tab: nothing to save, only close.
                Button(
                    onClick = onDone, modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.accent, contentColor = ThemeColors.ground),
                    shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(vertical = 12.dp),
                ) { Text("Close", fontWeight = FontWeight.Normal, color = ThemeColors.ground) }
            } else {
                // Chat bots only close; others save once the required fields are filled.
                val disabled = !isChatBot && (missing.isNotEmpty() || busy.value || (existing != null && !dirty.value))
                // Example: an existing agent opened and left unchanged has dirty false, so the
                // button stays disabled; a new agent with every required field filled is enabled
                // without any edit, because the dirty check applies only when editing.
                Button(
                    onClick = if (isChatBot) onDone else save,
                    enabled = isChatBot || !disabled, modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.accent, contentColor = ThemeColors.ground),
                    shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(vertical = 12.dp),
                ) {
                    // Checked first, so a chat bot never shows the spinner.
                    if (isChatBot) Text("Close", fontWeight = FontWeight.Normal, color = ThemeColors.ground)
                    else AgentScreenSaveButtonContent(existing, busy)(this)
                }
            }
        },
        containerColor = ThemeColors.ground,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header preview reads the live look state, so choosing a look or colour below updates
            // it at once.
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                BotAvatar(feature = avFeature.value, color = avColor.value, size = 44.dp, modifier = Modifier.size(44.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(tpl.name, fontWeight = FontWeight.SemiBold, color = ThemeColors.ink, style = MaterialTheme.typography.titleMedium)
                    Text(tpl.surface, style = MaterialTheme.typography.labelSmall, color = ThemeColors.faint)
                }
            }
            // Template description, hidden when blank.
            if (tpl.blurb.isNotBlank()) {
                Text(tpl.blurb, style = MaterialTheme.typography.bodyMedium, color = ThemeColors.dim)
            }
            // A failed save or delete shows here and the screen stays.
            error.value?.let { Text(it, color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium) }
            // Chat bots get a notice pointing to the Chat tab instead of a history view.
            if (isChatBot) {
                Surface(
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    color = ThemeColors.panel.copy(alpha = 0.5f), border = BorderStroke(1.dp, ThemeColors.lineSoft),
                ) {
                    Text(
                        "Open the Chat tab to talk to it with the rest of your Obrerel.",
                        color = ThemeColors.dim,
                        modifier = Modifier.padding(14.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // History / Settings tabs for existing non-conversational agents.
            if (existing != null && !isChatBot) {
                // The tab switcher appears only for existing non-chat agents, the same condition
                // that picks History as the default tab.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0x08E8E4D8)).padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The value strings match what tab holds; the History label comes from the
                    // template's recordTitle.
                    listOf("history" to tpl.recordTitle, "settings" to "Settings").forEach { (value, label) ->
                        val active = tab.value == value
                        Text(
                            label,
                            Modifier.clip(RoundedCornerShape(7.dp))
                                .background(if (active) Color(0x1FE8E4D8) else Color.Transparent)
                                .clickable { tab.value = value }.padding(horizontal = 15.dp, vertical = 7.dp),
                            color = if (active) ThemeColors.ink else ThemeColors.faint,
                            fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

            // Mirrors the tab row's condition, so a new agent or a chat bot always falls through
            // to the settings form, even if tab held "history".
            if (existing != null && tab.value == "history" && !isChatBot) {
                // Shown without the settings form, so no edits happen on this tab and the bottom
                // bar offers only Close.
                AgentRecords(existing, tpl)
                Spacer(Modifier.height(30.dp))
            } else {
                // Settings (also the ONLY view before the agent exists) — look,
                // identity, and the template's form. Every control flips [dirty].
                // Name
                Column {
                    Text("Name", color = ThemeColors.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(6.dp))
                    // Every keystroke marks the form dirty, even one that restores the original
                    // name.
                    OutlinedTextField(
                        name.value, { name.value = it; dirty.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = fieldColors(),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("What you'll call it in your roster.", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
                }

                // Look
                Column {
                    Text("Look", color = ThemeColors.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        // Larger preview of the current pick, beside the grid of choices.
                        BotAvatar(feature = avFeature.value, color = avColor.value, size = 56.dp, modifier = Modifier.size(56.dp))
                        Spacer(Modifier.width(14.dp))
                        // Looks in rows of five beside the preview.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Splits the looks into rows of at most five; for example 12 looks
                            // give rows of 5, 5 and 2.
                            botFeatures.chunked(5).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    row.forEach { look ->
                                        val selected = look == avFeature.value
                                        // The selected tile gets the accent border; tapping it
                                        // updates both previews and marks the form dirty.
                                        Surface(
                                            onClick = { avFeature.value = look; dirty.value = true },
                                            modifier = Modifier.size(44.dp), shape = RoundedCornerShape(9.dp),
                                            color = if (selected) Color(0x1FE8E4D8) else Color(0x08E8E4D8),
                                            border = BorderStroke(1.dp, if (selected) ThemeColors.accent else ThemeColors.lineSoft),
                                        ) {
                                            // Preview of this look in the current colour.
                                            BotAvatar(feature = look, color = avColor.value, size = 32.dp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Colours, in rows of seven
                    for (colors in ThemeColors.botColors.keys.chunked(7)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                            colors.forEach { key ->
                                val selected = key == avColor.value
                                // Falls back to white when the map holds no colour for a key; the
                                // selected swatch gets an ink ring.
                                Surface(
                                    onClick = { avColor.value = key; dirty.value = true },
                                    modifier = Modifier.size(30.dp), shape = CircleShape,
                                    color = ThemeColors.botColors[key] ?: Color.White,
                                    border = BorderStroke(2.dp, if (selected) ThemeColors.ink else Color.Transparent),
                                ) {}
                            }
                        }
                    }
                }

                // Identity
                Column {
                    Text("Identity", color = ThemeColors.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(6.dp))
                    Box {
                        // Tapping the field opens the dropdown anchored in this Box.
                        Surface(
                            onClick = { idOpen.value = true },
                            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                            color = Color(0x08E8E4D8), border = BorderStroke(1.dp, ThemeColors.lineSoft),
                        ) {
                            // A profileId that matches no loaded profile, including the empty
                            // string, shows "No identity".
                            val current = profiles.firstOrNull { it.id == profileId.value }
                            Text(
                                if (current != null) current.name
                                else "No identity",
                                color = ThemeColors.ink, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Tapping outside closes the menu without changing the selection.
                        DropdownMenu(idOpen.value, { idOpen.value = false }) {
                            // Clears the identity by storing the empty string, which the check
                            // mark below recognises.
                            DropdownMenuItem(
                                text = { Text("No identity") },
                                onClick = { profileId.value = ""; idOpen.value = false; dirty.value = true },
                                trailingIcon = { if (profileId.value.isEmpty()) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = ThemeColors.accent) },
                            )
                            // One item per loaded profile; newlines in its context become spaces
                            // so the subtitle fits one line, and a blank context drops the
                            // subtitle. Example: "work\nsite" shows as "work site".
                            profiles.forEach { carrier ->
                                val sub = carrier.context.replace('\n', ' ').takeIf { it.isNotBlank() }
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(carrier.name)
                                            if (sub != null) Text(sub, style = MaterialTheme.typography.labelSmall, color = ThemeColors.faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        }
                                    },
                                    onClick = { profileId.value = carrier.id; dirty.value = true; idOpen.value = false },
                                    trailingIcon = { if (carrier.id == profileId.value) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = ThemeColors.accent) },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Explains what an identity carries, under the picker.
                    Text("The logins, cookies and files it carries on every run.", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium)
                }

                // Settings
                SettingsForm(tpl.fields, values) { dirty.value = true }

                // Hint about the identity this template needs.
                if (tpl.needsProfile && tpl.profileHint.isNotBlank()) {
                    // Shown only when the template needs an identity and has a non-blank hint.
                    Surface(
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                        color = ThemeColors.panel.copy(alpha = 0.4f), border = BorderStroke(1.dp, ThemeColors.lineSoft),
                    ) {
                        Text(
                            tpl.profileHint, color = ThemeColors.dim, modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // Bottom spacing so the last control is not flush with the bottom bar.
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (confirmDelete.value && existing != null) {
        // On confirm, busy is raised and the dialog closed before Api.deleteAgent runs. Success
        // calls onDone; failure shows at most the first 160 characters of the error's message and
        // leaves the screen open.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete ${existing.name.ifBlank { "this Astari" }}?", fontWeight = FontWeight.SemiBold, color = ThemeColors.ink) },
            text = { Text("Remove it from your roster and its name from every log.", color = ThemeColors.dim) },
            confirmButton = { TextButton({ scope.launch { busy.value = true; confirmDelete.value = false; Api.deleteAgent(existing.id).onSuccess { onDone() }.onFailure { error.value = it.message?.take(160); busy.value = false }; busy.value = false } }) {
                // Destructive action in red, matching the error colour.
                Text(
                    "Delete",
                    color = ThemeColors.red
                )
            } },
            dismissButton = { TextButton({ confirmDelete.value = false }) {
                Text(
                    "Cancel",
                    color = ThemeColors.dim
                )
            } },
            containerColor = ThemeColors.panel,
        )
    }
}

/**
 * The template gallery: a general card followed by one card per template,
 * each showing the bot's look, its surface and whether it needs an identity.
 * Picking a template hands it to [onPick].
 *
 * Templates are fetched once on first compose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplatesScreen(onPick: (Template) -> Unit, onPickGeneral: () -> Unit, onBack: () -> Unit) {
    // Starts with an empty list and loading true, so the spinner shows until the first fetch ends.
    val templates = remember { mutableStateOf<List<Template>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key runs the fetch once for each time the screen enters composition. Both outcomes
    // clear loading; a failure keeps the first 140 characters of the message, or a fixed text when
    // the message is null.
    LaunchedEffect(Unit) {
        Api.templates()
            .onSuccess { templates.value = it; loading.value = false }
            .onFailure { error.value = it.message?.take(140) ?: "Couldn't load templates."; loading.value = false }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("New Astari", fontWeight = FontWeight.SemiBold)
                        Text("Templates", style = MaterialTheme.typography.labelSmall, color = ThemeColors.faint)
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ThemeColors.ink) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.ground),
            )
        },
        containerColor = ThemeColors.ground,
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Pick what it should do. Everything is configurable afterwards.",
                style = MaterialTheme.typography.labelSmall,
                color = ThemeColors.faint,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // General — the catch-all path for anything.
            GeneralCard(onClick = onPickGeneral)

            // Checked in order: spinner while loading, then the error, then the list. An empty
            // successful result shows no template cards, only the general card.
            when {
                loading.value -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ThemeColors.accent, strokeWidth = 2.dp)
                }
                error.value != null -> Text(error.value!!, color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium)
                else -> {
                    // Each card hands its own template to onPick when tapped.
                    templates.value.forEach { t -> TemplateCard(t, onPick) }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

// Card that starts a general Astari instead of one from a template.
@Composable
private fun GeneralCard(onClick: () -> Unit) {
    // The whole card is the tap target and calls onClick with no arguments.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = ThemeColors.panel.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        Row(Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(ThemeColors.accent.copy(alpha = 0.12f)),
                Alignment.Center,
            ) {
                // Icon is decorative, so it has no content description.
                Icon(Icons.Filled.Build, null, tint = ThemeColors.accent, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("General Astari", fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = ThemeColors.ink)
                Spacer(Modifier.height(3.dp))
                Text(
                    "Describe it in your own words and we'll configure it for you.",
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = ThemeColors.faint,
                )
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(16.dp), tint = ThemeColors.faint)
        }
    }
}

/**
 * Card for one template: the template's look, name, up to two lines of blurb, and chips for where
 * it runs and whether it needs an identity; tapping anywhere passes the template to onPick.
 */
@Composable
private fun TemplateCard(template: Template, onPick: (Template) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onPick(template) },
        shape = RoundedCornerShape(14.dp),
        color = ThemeColors.panel.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 14.dp, end = 10.dp, bottom = 14.dp), verticalAlignment = Alignment.Top) {
            val look = template.botLook
            // Same defaults as the editor ("plain" and "sea") when the template's look lacks an
            // entry, so the card and the editor preview agree.
            BotAvatar(feature = look["feature"] ?: "plain", color = look["color"] ?: "sea", size = 40.dp)
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(template.name, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                    color = ThemeColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The blurb and the spacer above it are left out when the blurb is blank.
                if (template.blurb.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(template.blurb, style = MaterialTheme.typography.bodyMedium,
                        color = ThemeColors.dim, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(9.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Maps the surface string to a label; any value besides "extension", "desktop"
                    // or "any", including an unknown one, reads "cloud browser".
                    MetaChip(
                        when (template.surface) {
                            "extension" -> "your browser"
                            "desktop" -> "this computer"
                            "any" -> "anywhere"
                            else -> "cloud browser"
                        },
                    )
                    // Second chip only for templates that need an identity.
                    if (template.needsProfile) MetaChip("needs an identity")
                }
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                Modifier.padding(top = 10.dp).size(18.dp), tint = ThemeColors.faint)
        }
    }
}

/**
 * Small monospace tag on a faint rounded background, used for each template card's facts.
 */
@Composable
private fun MetaChip(label: String) {
    Text(
        label,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        color = ThemeColors.faint,
        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(Color(0x0AE8E4D8))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    )
}
