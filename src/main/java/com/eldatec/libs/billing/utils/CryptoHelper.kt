/*
 * Builds and caches two AES ciphers, one to encrypt and one to decrypt, keyed from the device's
 * ANDROID_ID. getEncryptor and getDecryptor each build their cipher through getCipher on first use
 * and hand back that same instance afterwards, so every caller shares one Cipher per direction. A
 * null from getCipher leaves the cache empty, so the next call tries again.
 */
package com.eldatec.libs.billing.utils

import android.content.Context
import android.provider.Settings

import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {

    /**
     * A lowercased ANDROID_ID equal to this value makes getDeviceUniqueKey use the fixed fallback
     * key.
     */
    private const val SECURE_ID_MAYBE_BROKEN_1 = "9774d56d682e549c"

    private var cipherEncrypt: Cipher? = null
    private var cipherDecrypt: Cipher? = null

    /**
     * Synchronized so two threads calling at the same time build only one cipher; the context is
     * read only while the cache is empty.
     */
    @JvmStatic
    @Synchronized
    fun getEncryptor(context: Context): Cipher? {
        if (cipherEncrypt == null) {
            cipherEncrypt = getCipher(context, true)
        }

        return cipherEncrypt
    }

    @JvmStatic
    @Synchronized
    fun getDecryptor(context: Context): Cipher? {
        if (cipherDecrypt == null) {
            cipherDecrypt = getCipher(context, false)
        }

        return cipherDecrypt
    }

    private fun getCipher(context: Context, forEncryption: Boolean): Cipher? {
        var cipher: Cipher? = null
        var keySpec: SecretKeySpec? = null

        // Any exception caught here leaves cipher null, which skips init below and makes the
        // method return null.
        try {
            keySpec = SecretKeySpec(getDeviceUniqueKey(context), "AES")
            cipher = Cipher.getInstance("AES")
        } catch (e: NoSuchAlgorithmException) {
            cipher = null
        } catch (e: NoSuchPaddingException) {
            cipher = null
        }

        if (cipher != null) {
            try {
                val mode = if (forEncryption) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
                cipher.init(mode, keySpec)
            } catch (e: InvalidKeyException) {
                cipher = null
            }
        }

        return cipher
    }

    /**
     * Get device unique key, to be used by the ciphers.
     * Uses the device's ANDROID_ID if available, if not it uses a hardcoded value.
     */
    private fun getDeviceUniqueKey(context: Context): ByteArray {
        var byteArray: ByteArray? = null

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.lowercase(Locale.ENGLISH)

        // IDs that are missing, shorter than 15 characters or equal to the constant above fall
        // through to the fixed key.
        if (androidId != SECURE_ID_MAYBE_BROKEN_1 && (androidId?.length ?: 0) >= 15) {
            try {
                val output = ByteArray(16)
                val androidIdArray = androidId!!.encodeToByteArray()

                // Copies up to 16 ID bytes and pads any remaining slots with 127 / i; for a
                // 15-character ID, slot 15 gets 127 / 15 = 8. Because the ID has at least 15
                // bytes, i is never 0 here.
                for (i in output.indices) {
                    if (i < androidIdArray.size) {
                        output[i] = androidIdArray[i]
                    } else {
                        output[i] = (127 / i).toByte()
                    }
                }

                byteArray = output
            } catch (e: UnsupportedEncodingException) {

            }
        }

        // Used whenever no ID-based key was built, so AES always receives a 16-byte key.
        return byteArray ?: byteArrayOf(
            0x01,
            0x02,
            0x03,
            0x04,
            0x05,
            0x06,
            0x07,
            0x08,
            0x09,
            0x0A,
            0x0B,
            0x0C,
            0x0D,
            0x0E,
            0x0F,
            0x10
        )
    }
}
