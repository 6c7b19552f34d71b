package ai.obrerel.app.ui.screens

// PLACEHOLDER (to be replaced by the Identities work, issue 8): signatures only, so the tree compiles.

import ai.obrerel.app.data.DocMeta
import ai.obrerel.app.data.Login
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable fun IdentitiesScreen(pad: PaddingValues) {}
@Composable internal fun ScopeCard(title: String, subtitle: String, onClick: () -> Unit) {}
@Composable internal fun LoginDetailContent(scope: CoroutineScope, onToast: (String) -> Unit, profileId: String, login: Login) {}
@Composable internal fun DocumentsTabItemDetail(scope: CoroutineScope, profileId: String, meta: DocMeta, reload: MutableState<Int>, onToast: (String?) -> Unit) {}
@Composable internal fun AppRow(app: String, status: String, connected: Boolean, busy: Boolean, actionLabel: String, onClick: () -> Unit) {}
