package ai.obrerel.app.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Decodes a base64-encoded image into a Compose ImageBitmap at half width and height
// (inSampleSize = 2). Returns null if decoding fails.
internal class FrameBitmapDecoder(private val b64: String) {

    /**
     * Any failure, including malformed base64, is caught and yields null instead of throwing.
     */
    suspend fun decode(): ImageBitmap? {
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // inSampleSize 2 halves each side, so a 1920x1080 image decodes to 960x540, a quarter
            // of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            // decodeByteArray returns null for bytes it cannot decode as an image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
        } catch (_: Throwable) { null }
    }
}
