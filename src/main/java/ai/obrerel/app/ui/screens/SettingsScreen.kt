package ai.obrerel.app.ui.screens

// PLACEHOLDER (to be replaced by the Settings work, issue 10): signature only, so the tree compiles.

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

@Composable fun SettingsScreen(pad: PaddingValues, onSignedOut: () -> Unit) {}
