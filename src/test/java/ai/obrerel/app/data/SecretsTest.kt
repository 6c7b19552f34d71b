/*
 * Checks Secrets.encrypt: its output is one 256-byte block that differs on each call, and a
 * 191-character input is refused with an exception.
 */
package ai.obrerel.app.data

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretsTest {
    @Test
    fun sealsToOneKeySizedBlockFreshEachCall() {
        val a = Secrets.encrypt("hunter2")
        // 256 bytes is one block of a 2048-bit RSA key. OAEP padding is randomized, so sealing the
        // same text twice gives different outputs.
        assertEquals(256, Base64.decode(a, Base64.DEFAULT).size)
        assertNotEquals(a, Secrets.encrypt("hunter2"))
    }

    @Test(expected = Exception::class)
    fun inputPastTheOaepLimitThrows() {
        // OAEP reserves room for two hash digests plus two bytes, so the message limit sits well
        // below 256 bytes, and 191 ASCII bytes is already past it.
        Secrets.encrypt("x".repeat(191))
    }
}
