/*
 * Checks a purchase signature against the RSA public key held in InAppHelper.k. verPur rejects
 * empty input first. It then decodes the Base64 key into an X.509 public key and verifies the
 * Base64 signature over the signed data with SHA1withRSA. Bad signature data or an unusable key
 * returns false, a malformed key spec throws IOException, and a missing algorithm throws
 * RuntimeException.
 */
package com.pelnenex

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

internal object InAppSec {

    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    @Throws(IOException::class)
    fun verPur(signedData: String, signature: String): Boolean {
        // An empty signed data string, signature or key returns false before any decoding is
        // attempted.
        return if (
            TextUtils.isEmpty(signedData) ||
            TextUtils.isEmpty(InAppHelper.k) ||
            TextUtils.isEmpty(signature)) false else verify(generatePublicKey(InAppHelper.k), signedData, signature)
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        return try {
            // The Base64 text must decode to X.509 SubjectPublicKeyInfo bytes for the key factory
            // to accept it.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)

            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // A missing RSA provider cannot be recovered from, so it is rethrown as an unchecked
            // exception.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"

            throw IOException(msg)
        }
    }

    private fun verify(
        publicKey: PublicKey,
        signedData: String,
        signature: String
    ): Boolean = (try {
        // A signature that is not valid Base64 makes verify return false instead of throwing.
        Base64.decode(signature, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        return false
    }).let {
        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so the data must have been signed as UTF-8
            // bytes.
            signatureAlgorithm.update(signedData.toByteArray())

            if (!signatureAlgorithm.verify(it)) {
                return false
            }
            true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // An unusable key or malformed signature bytes count as a failed check, not as an
            // error.
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
