/*
 * Reads a picked document, checks its size, sends it Base64-encoded to Api.addDocument, and then
 * reports the result. Inside runCatching, any failure becomes the toast text instead of
 * propagating, including a null stream, the size check or an API error.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Api
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableState

internal suspend fun documentsTabPickerUpload(
    ctx: Context,
    uri: Uri,
    profileId: String,
    uploading: MutableState<Boolean>,
    reload: MutableState<Int>,
    onToast: (String?) -> Unit,
) {
    val result = runCatching {
        val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The limit is 700,000 bytes. For example, a 812,345-byte file is reported as 812 KB.
        check(bytes.size <= 700_000) { "That file is ${bytes.size / 1000} KB. Documents are capped at 700 KB." }
        // The name becomes "document" when the query, the name column or its first row is missing.
        val name = ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                ?.let { if (c.moveToFirst()) c.getString(it) else null }
        } ?: "document"
        val mime = ctx.contentResolver.getType(uri) ?: ""
        Api.addDocument(profileId, name, mime, Base64.encodeToString(bytes, Base64.NO_WRAP)).getOrThrow()
        name
    }
    // Runs after both success and failure, so the caller's busy flag is always cleared.
    uploading.value = false
    onToast(result.fold({ "Added $it" }, { "Couldn't add: ${it.message}" }))
    // The reload counter changes even after a failure.
    reload.value++
}
