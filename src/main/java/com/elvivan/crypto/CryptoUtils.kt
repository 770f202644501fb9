package com.elvivan.crypto

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val HMAC_SHA256 = "HmacSHA256"

    /**
     * HKDF (RFC 5869) with HMAC-SHA256. An empty salt stands for 32 zero bytes; returns null on
     * failure, for example an outLen above 255 * 32.
     */
    fun HKDFwithParam(salt: ByteArray, ikm: ByteArray, info: ByteArray, outLen: Int): ByteArray? {
        return try {
            val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
            var block = ByteArray(0)
            var okm = ByteArray(0)
            var counter = 1
            while (okm.size < outLen) {
                check(counter <= 255) { "HKDF output too long" }
                block = hmac(prk, block + info + counter.toByte())
                okm += block
                counter++
            }
            okm.copyOf(outLen)
        } catch (e: Exception) {
            null
        }
    }

    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance(HMAC_SHA256)
        mac.init(SecretKeySpec(key, HMAC_SHA256))
        return mac.doFinal(data)
    }

    /** AES in CBC mode with PKCS#7 padding, which Java names PKCS5Padding for AES. */
    fun AESPKCS7UnWrap(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
