// STAND-IN for the screenshots the backend takes of the page a run is on. Draws a small picture
// of a browser page from the step (address bar from the URL, text bars from the words, a cursor
// that moves with the step number) and encodes it as a PNG with a tiny encoder of its own.
package backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

internal object Frame {
    const val W = 160
    const val H = 100

    fun render(url: String, text: String, step: Int): ByteArray {
        val px = ByteArray(W * H * 3)
        fun fill(x0: Int, y0: Int, w: Int, h: Int, c: Int) {
            for (y in y0 until minOf(H, y0 + h)) for (x in x0 until minOf(W, x0 + w)) {
                val i = (y * W + x) * 3
                px[i] = (c shr 16).toByte(); px[i + 1] = (c shr 8).toByte(); px[i + 2] = c.toByte()
            }
        }
        val hue = url.substringAfter("://").substringBefore('/').hashCode() and 0x7f7f7f or 0x404040
        fill(0, 0, W, H, 0xF4F2EC)
        fill(0, 0, W, 12, 0x1E2024)
        fill(18, 3, minOf(136, 8 + url.length * 2), 6, 0x5A5E66)
        fill(0, 12, W, 16, hue)
        text.split(' ').filter { it.isNotBlank() }.take(9).forEachIndexed { i, w -> fill(8, 34 + i * 7, minOf(144, 10 + w.length * 9), 3, 0x8A8D94) }
        fill(8 + step * 37 % 136, 34 + step % 9 * 7, 6, 6, 0xFF6A3D)
        return png(px)
    }

    /** RGB, 8 bits a channel, no filtering, one zlib stream. */
    private fun png(px: ByteArray): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z -> for (y in 0 until H) { z.write(0); z.write(px, y * W * 3, W * 3) } }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val t = type.toByteArray()
            d.writeInt(data.size); d.write(t); d.write(data)
            d.writeInt(CRC32().apply { update(t); update(data) }.value.toInt())
        }
        val head = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(W); writeInt(H); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", head.toByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
