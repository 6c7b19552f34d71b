package ai.obrerel.app.data

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/** Seals strings with an embedded RSA public key. */
object Secrets {
    // X.509 DER public key, Base64.
    private const val PUBKEY_B64 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw36fbxSIo53lORcSImjnzY0HCDqaS980caVUNy0FYShCCttxcU3KxAKxFD6Pp3Ve+OOXhooRZYC49SrMpUFtnJgiW/PHQPHv63AHxlMsLikmHSjccul53HRm6368c7qYbJ6kOxDFJDWWR8z1gXKhJ8hz6y2TUdNxJza9Kh4KtNLb2lBDz7hfFWHDZVCmeNoC1aAXoXL2zwWNS+VxMfBQCWRsB6nW+/vlaTNe8PJhwIRBpySEKocYp+F2TB3Z3eCxmcWlulLcpwrD6Olc8tzb//tZdHzX14JBRhrbKCwQv1FfgVGYlS/LUuWwFnnrJDhcxvNecIkzyem37LfvLqvF0wIDAQAB"

    /**
     * Parsed once, on first encrypt.
     */
    private val publicKey: PublicKey by lazy {
        val der = Base64.decode(PUBKEY_B64, Base64.DEFAULT)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * Encrypts [plain] (UTF-8) with RSA-OAEP (SHA-256, MGF1-SHA-256, default PSource)
     * under the embedded public key and returns the ciphertext as unwrapped Base64.
     */
    fun encrypt(plain: String): String {
        // A new Cipher on each call, because Cipher instances are not thread-safe. OAEP with
        // SHA-256 caps input at the key's modulus size minus 66 bytes, and longer UTF-8 input
        // makes doFinal throw.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // Both digests are pinned explicitly, so the decrypting side must also use SHA-256 for
        // OAEP and MGF1.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
