/*
 * Provides a screen where the user names a new task runner and writes its instructions, then
 * creates it through Repo.createMolg and passes the returned id to onDone. The text fields, the
 * busy flag and the error message are remembered Compose state that the form and the bottom bar
 * read. Tapping Create launches the repository call in the composition's coroutine scope. Success
 * hands the id to onDone, and failure shows a shortened message above the button.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.BotAvatar
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GeneralScreen(onDone: (String) -> Unit, onBack: () -> Unit) {
    // These values survive recomposition because of remember, but unlike rememberSaveable they
    // reset after a configuration change such as rotation.
    var name by remember { mutableStateOf("") }
    var instructions by remember { mutableStateOf("") }
    // While busy is true, the button shows "Creating…" and ignores taps, so only one create call
    // runs at a time.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves the composition, so a create call still
    // running at that point is cancelled too.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.ground),
            )
        },
        bottomBar = {
            Surface(color = ThemeColors.ground) {
                Column(Modifier.padding(16.dp)) {
                    // This text shows only when error is non-null, and each new tap clears it
                    // before the call starts.
                    error?.let { Text(it, color = ThemeColors.red, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp)) }
                    // The early return on busy also guards against a second tap that arrives
                    // before recomposition has applied enabled = false.
                    Button(
                        onClick = {
                            if (busy) return@Button
                            busy = true; error = null
                            scope.launch {
                                // If the call throws, the message is cut to 160 characters, or
                                // replaced by "Couldn't create." when it is null, and busy is
                                // cleared so the user can retry.
                                try {
                                    // A blank name falls back to the default. For example, "  "
                                    // trims to "", so "Astari" is sent. Instructions are only
                                    // trimmed and may be empty.
                                    val id = Repo.createMolg(name.trim().ifBlank { "Astari" }, instructions.trim())
                                    // busy is reset before onDone runs, so the flag is not left
                                    // set if onDone navigates away.
                                    busy = false; onDone(id)
                                } catch (e: Exception) { busy = false; error = e.message?.take(160) ?: "Couldn't create." }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.accent, contentColor = ThemeColors.ground),
                    ) { Text(if (busy) "Creating…" else "Create") }
                }
            }
        },
        containerColor = ThemeColors.ground,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BotAvatar("antenna", "sea", 44.dp)
                Spacer(Modifier.width(12.dp))
                Text("Your instructions, any task — browser, files, desktop. Everything is editable afterwards.", color = ThemeColors.dim, style = MaterialTheme.typography.bodyMedium)
            }
            Text("Name", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
            // singleLine keeps the name on one line.
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = { Text("Name") }, singleLine = true, colors = fieldColors())
            Text("Instructions", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
            // minLines = 6 gives the instructions field six lines of height from the start, and
            // the field grows as text is added.
            OutlinedTextField(
                instructions, { instructions = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Astari will do this on its own, without asking you. Everyday tasks, checks, research, chores.") },
                minLines = 6,
                colors = fieldColors(),
            )
            // This trailing space keeps the end of the instructions field from sitting flush
            // against the bottom bar when scrolled fully down.
            Spacer(Modifier.height(30.dp))
        }
    }
}
