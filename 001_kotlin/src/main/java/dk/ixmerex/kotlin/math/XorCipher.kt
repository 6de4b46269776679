/*
 * Obscures text by XORing its bytes with a repeating key, then Base64-encoding the result; decrypt
 * runs the same steps in reverse order. One xor routine serves both directions, because XOR with
 * the same key byte undoes itself.
 */
package dk.ixmerex.kotlin.math

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets

@OptIn(ExperimentalEncodingApi::class)
object XorCipher {
    fun encrypt(text: String, key: String): String {
        val value = text.toByteArray()
        val encryptionKey = key.toByteArray()
        return base64Encode(xor(value, encryptionKey))
    }

    fun decrypt(text: String, key: String): String {
        val encryptedText = base64Decode(text)
        val decryptionKey = key.toByteArray()
        val originalText = xor(encryptedText, decryptionKey)
        return String(originalText, Charsets.UTF_8)
    }

    private fun xor(text: ByteArray, key: ByteArray): ByteArray {
        val output = ByteArray(text.size)
        for (i in text.indices) {
            // The key repeats cyclically: with a 3-byte key, byte 4 uses key[1], since 4 % 3 = 1.
            output[i] = (text[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return output
    }

    private fun base64Decode(text: String) = Base64.decode(text)
    private fun base64Encode(text: ByteArray) = Base64.encode(text)
}
