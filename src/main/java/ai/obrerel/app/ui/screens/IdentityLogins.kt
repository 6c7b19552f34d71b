/*
 * Shows one profile's saved logins as a lazy list with an add form that can be opened and closed.
 * LoginsTab reads the profile's logins once per composition and passes that same list to the row
 * builder. The add form and each row's remove action start their work on the tab's coroutine scope
 * and report results through the onToast callback. The `adding` flag is shared between the add
 * button, the form's Save and Cancel buttons, and the list, which shows the form only while the
 * flag is true.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Login
import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.GhostButton
import ai.obrerel.app.ui.SolidButton
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The profile's saved logins, the add button and, while adding, the form. */
@Composable
internal fun LoginsTab(profileId: String, onToast: (String) -> Unit) {
    // Save and remove run in this scope, so their coroutines are cancelled if the tab leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Read here, not inside the list's builder, so the row count and the rows' list come from the same state.
    val logins = remember(profileId) { Repo.logins(profileId) }.collectAsState(emptyList()).value
    // Not keyed to profileId, so an open form stays open when the profile changes.
    val adding = remember { mutableStateOf(false) }
    // Rows are built by index into this same `logins` list, so an index never points past the list
    // that set the row count.
    val row = LoginsTabItem(logins, scope, onToast, profileId)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The items go in this order: the add button, the form (only while adding), the empty
        // message, then one row per login. The empty message and the rows never appear together,
        // because `items(0)` adds nothing.
        item { AddLoginItem(adding) }
        if (adding.value) item { AddLoginForm(scope, onToast, profileId, adding) }
        if (logins.isEmpty()) item { Text("No logins saved yet.", color = ThemeColors.faint, style = MaterialTheme.typography.bodyMedium) }
        items(logins.size, itemContent = row)
    }
}

@Composable
private fun AddLoginForm(scope: CoroutineScope, onToast: (String) -> Unit, profileId: String, adding: MutableState<Boolean>) {
    // These fields live only while the form is in the list, so closing and reopening the form
    // starts with all four blank.
    val site = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(site.value, { site.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Site") }, singleLine = true, colors = fieldColors())
        OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Username") }, singleLine = true, colors = fieldColors())
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), colors = fieldColors(),
        )
        OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Label") }, singleLine = true, colors = fieldColors())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SolidButton("Save login", {
                // runCatching turns any exception from the write into a failed Result, so the tab
                // gets a toast instead of a crash.
                scope.launch {
                    // Repo.addLogin seals the password before it is written.
                    val res = runCatching { Repo.addLogin(profileId, site.value, username.value, password.value, label.value) }
                    // On failure the toast shows the exception's message, for example "Couldn't
                    // save: <message>"; on success it shows "Saved".
                    onToast(res.exceptionOrNull()?.let { "Couldn't save: ${it.message}" } ?: "Saved")
                    // The form closes only on success; after a failure it stays open with the
                    // typed values so the user can retry.
                    if (res.isSuccess) adding.value = false
                }
            })
            // Cancel only hides the form, and anything typed is dropped with it.
            GhostButton("Cancel", { adding.value = false })
        }
    }
}

/** One saved login: its label or site, the site and username (the password is never shown), and remove. */
@Composable
internal fun LoginDetailContent(scope: CoroutineScope, onToast: (String) -> Unit, profileId: String, login: Login) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank label, including one that is only spaces, falls back to the site, so a login
            // labelled "  " on site "a.com" shows "a.com" as its title.
            Text(login.label.ifBlank { login.site }, color = ThemeColors.ink, style = MaterialTheme.typography.titleSmall)
            Text("${login.site} · ${login.username}", color = ThemeColors.dim, style = MaterialTheme.typography.bodySmall)
        }
        // The remove action is built from the same scope, toast callback and profile as the rest
        // of the tab.
        GhostButton("Remove", RemoveLoginAction(scope, onToast, profileId, login))
    }
}
