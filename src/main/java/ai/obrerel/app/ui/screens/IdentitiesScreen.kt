package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Profile
import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.GhostButton
import ai.obrerel.app.ui.SolidButton
import ai.obrerel.app.ui.ViewTitle
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The Identities tab: the list ("Everywhere" and the identities) or the one that is open. */
@Composable
fun IdentitiesScreen(pad: PaddingValues) {
    val profiles = Repo.profiles().collectAsState().value
    val loaded = Repo.loaded.collectAsState()
    val creating = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    ShowToasts(toast)
    val onToast: (String?) -> Unit = { toast.value = it }
    val onOpen: (String) -> Unit = { open.value = it }
    // An id that is no longer in the list (e.g. just deleted) falls back to the list.
    val profile = profiles.firstOrNull { it.id == open.value }
    if (open.value == "__everywhere__" || profile != null) {
        IdentityView(pad, profile, onToast) { open.value = null }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { IdentityListTitle(creating) }
        item { IdentityListEverywhereCard(onOpen) }
        if (profiles.isEmpty()) item { IdentityListEmptyText(loaded) }
        items(
            profiles.size,
            IdentityItemKeyLookup({ (it as Profile).id }, profiles),
            IdentityItemContentTypeLookup(IdentityItemNoContentType, profiles),
        ) { IdentityItem(it, profiles) { p -> IdentityListProfileOpen(onOpen, p)() } }
    }
    if (creating.value) CreateIdentityDialog(toast, creating)
}

@Composable
private fun CreateIdentityDialog(toast: MutableState<String?>, creating: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val context = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { creating.value = false },
        title = { Text("New identity", fontWeight = FontWeight.SemiBold, color = ThemeColors.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Name") }, singleLine = true, colors = fieldColors())
                OutlinedTextField(context.value, { context.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Who they are, what they want") }, minLines = 4, colors = fieldColors())
            }
        },
        confirmButton = { TextButton({ scope.launch { createIdentity(name.value, context.value, toast, creating) } }) { Text("Create", color = ThemeColors.accent) } },
        dismissButton = { TextButton({ creating.value = false }) { Text("Cancel", color = ThemeColors.dim) } },
        containerColor = ThemeColors.panel,
    )
}

/** A card in the list: a title, a line under it, and the whole card opens it. */
@Composable
internal fun ScopeCard(title: String, subtitle: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = ThemeColors.panel.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, ThemeColors.lineSoft),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = ThemeColors.ink, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** An identity's own view (persona, logins, documents, apps), or Everywhere's (apps only) when [profile] is null. */
@Composable
private fun IdentityView(pad: PaddingValues, profile: Profile?, onToast: (String?) -> Unit, onBack: () -> Unit) {
    val tab = remember { mutableStateOf("Persona") }
    Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ViewTitle(profile?.let { it.name.ifBlank { "Untitled identity" } } ?: "Everywhere") { GhostButton("← Back", onBack) }
        if (profile == null) {
            AppsTab(null, onToast)
            return@Column
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("Persona", "Logins", "Documents", "Apps").forEach { t ->
                if (tab.value == t) SolidButton(t, {}) else GhostButton(t, { tab.value = t })
            }
        }
        when (tab.value) {
            "Persona" -> PersonaTab(profile, onToast, onBack)
            "Logins" -> LoginsTab(profile.id, onToast)
            "Documents" -> DocumentsTab(profile.id, onToast)
            else -> AppsTab(profile.id, onToast)
        }
    }
}

@Composable
private fun PersonaTab(profile: Profile, onToast: (String) -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember(profile.id) { mutableStateOf(profile.name) }
    val context = remember(profile.id) { mutableStateOf(profile.context) }
    val confirmDelete = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Name", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors())
        Text("Persona", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(context.value, { context.value = it }, Modifier.fillMaxWidth(), minLines = 6, colors = fieldColors())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SolidButton("Save", { PersonaSaveAction(scope, onToast, profile, name, context) })
            GhostButton("Delete", { confirmDelete.value = true })
        }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete ${profile.name.ifBlank { "this identity" }}?", fontWeight = FontWeight.SemiBold, color = ThemeColors.ink) },
            confirmButton = { TextButton({ PersonaDeleteAction(scope, onToast, onDeleted, profile, confirmDelete) }) { Text("Delete", color = ThemeColors.red) } },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text("Cancel", color = ThemeColors.dim) } },
            containerColor = ThemeColors.panel,
        )
    }
}
