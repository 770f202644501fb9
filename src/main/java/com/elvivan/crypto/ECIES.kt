/*
 * Creates secp521r1 key pairs, either inside the Android Keystore or in memory, and describes each
 * one with a JSON descriptor string; that descriptor is then passed back in to read the public
 * key, decrypt data or delete the key. generateKey tries the Keystore first on Android S and above
 * and falls back to an in-memory pair whose Base64 keys are stored in the descriptor itself.
 * decryptBufferEcies splits the input into the sender's public point, a 32-byte HMAC and the
 * ciphertext. It runs ECDH with the stored private key, derives keys with HKDF, checks the HMAC
 * and then unwraps the ciphertext. The curve parameters captured at init and the cached keystore
 * are shared by all methods.
 */
package com.elvivan.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.util.Arrays

import javax.crypto.KeyAgreement

import org.json.JSONObject

object ECIES {
    /**
     * Filled once in init. uncompressedByteToPublicKey and base64ToPrivate rebuild keys on these
     * parameters, and both fail if init could not set them.
     */
    private var _ecParamSpec: ECParameterSpec? = null
    private var _keystore: KeyStore? = null
    private val ANDROID_KEY_STORE = "AndroidKeyStore"
    /**
     * Descriptor flag. false means the private key lives in the Keystore under keyName; true means
     * the descriptor carries "public" and "private" as Base64.
     */
    private val EXTERNAL_STORE_KEY = "externalStore"

    /**
     * Any exception here is swallowed, which leaves _ecParamSpec null.
     */
    init {
        // random public using secp521r1 to get parameter
        try {
            val g = KeyPairGenerator.getInstance("EC")
            g.initialize(ECGenParameterSpec("secp521r1"))
            val pair = g.generateKeyPair()
            val pub = pair.public as ECPublicKey
            _ecParamSpec = pub.params
        } catch (e: Exception) {
        }
    }

    private val _curve = "secp521r1"

    /**
     * Synchronized so concurrent first calls load and cache a single instance. A failure returns
     * null without caching, so the next call tries again.
     */
    @Synchronized
    private fun getKeyStore(): KeyStore? {
        if (_keystore != null) return _keystore
        return try {
            val keystore = KeyStore.getInstance(ANDROID_KEY_STORE)
            // Before the keystore can be accessed, it must be loaded.
            keystore.load(null)
            _keystore = keystore
            keystore
        } catch (e: Exception) {
            null
        }
    }

    // Convert EC public point to Uncompressed Byte
    private fun keyPointToUncompressedByte(w: ECPoint, parameterSpec: ECParameterSpec): ByteArray {
        // For secp521r1 the order is 521 bits, so fieldSize = ceil(521 / 8) = 66 and len = 2 * 66
        // + 1 = 133.
        val fieldSize = Math.ceil(parameterSpec.order.bitLength() / 8.0).toInt()
        // One prefix byte plus X and Y, each padded to fieldSize bytes.
        val len = 2 * fieldSize + 1
        val uncompressed = ByteArray(len)

        for (i in 0 until len) {
            uncompressed[i] = 0
        }
        // 0x04 is the SEC1 prefix for an uncompressed point.
        uncompressed[0] = 0x04

        // toByteArray drops leading zero bytes, so shorter coordinates are right-aligned in their
        // 66-byte slot. For example, a 65-byte X starts at index 2, leaving uncompressed[1] as 0.
        val x = w.affineX.toByteArray()
        val y = w.affineY.toByteArray()

        // copy X padding from left with 0
        var xStart = fieldSize - x.size + 1
        for (i in x.indices) {
            uncompressed[xStart + i] = x[i]
        }

        // copy Y padding from left with 0
        var yStart = 2 * fieldSize - y.size + 1
        for (i in y.indices) {
            uncompressed[yStart + i] = y[i]
        }

        return uncompressed
    }

    /**
     * Reverses keyPointToUncompressedByte. The prefix byte is not read, and X and Y are taken as
     * unsigned. Returns null if KeyFactory rejects the point, but throws if _ecParamSpec is null.
     */
    private fun uncompressedByteToPublicKey(uncompressedPoint: ByteArray): ECPublicKey? {
        val params = _ecParamSpec!!
        val fieldSize = Math.ceil(params.order.bitLength() / 8.0).toInt()
        val x = BigInteger(1, Arrays.copyOfRange(uncompressedPoint, 1, fieldSize + 1))
        val y = BigInteger(1, Arrays.copyOfRange(uncompressedPoint, fieldSize + 1, 2 * fieldSize + 1))

        val point = ECPoint(x, y)
        val ecPublicKeySpec = ECPublicKeySpec(point, _ecParamSpec)
        return try {
            val keyfactory = KeyFactory.getInstance("EC")
            keyfactory.generatePublic(ecPublicKeySpec) as ECPublicKey
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null pair throws here. The result is the 133-byte uncompressed point in Base64.
     */
    fun publicKeyToBase64(keys: KeyPair?): String {
        val publicKey = keys!!.public as ECPublicKey
        val w = publicKey.w
        val param = publicKey.params
        val publicUncompress = keyPointToUncompressedByte(w, param)
        return Base64.encodeToString(publicUncompress, Base64.NO_WRAP)
    }

    /**
     * Encodes the private scalar with BigInteger.toByteArray, which is signed and of varying
     * length. base64ToPrivate reads it back with the matching signed constructor.
     */
    fun privateKeyToBase64(keys: KeyPair?): String {
        val privateKey = keys!!.private as ECPrivateKey
        val s = privateKey.s
        return Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Returns null if the bytes cannot form a private key on the stored curve parameters.
     */
    fun base64ToPrivate(base64: String?): ECPrivateKey? {
        val prv = Base64.decode(base64, Base64.NO_WRAP)
        return try {
            val ecPrivateKeySpec = ECPrivateKeySpec(BigInteger(prv), _ecParamSpec)
            val keyFactory = KeyFactory.getInstance("EC")
            keyFactory.generatePrivate(ecPrivateKeySpec) as ECPrivateKey
        } catch (e: Exception) {
            null
        }
    }

    fun base64ToPublic(base64: String?): ECPublicKey? {
        val uncompressPoint = Base64.decode(base64, Base64.NO_WRAP)
        return try {
            uncompressedByteToPublicKey(uncompressPoint)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Below Android S this returns false without trying. On S and above it creates an agree-key
     * secp521r1 pair under keyName that requires user presence.
     */
    private fun _generateKeyStoreKey(keyName: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val kpg = KeyPairGenerator.getInstance("EC", ANDROID_KEY_STORE)
            val parameterSpec = ECGenParameterSpec(_curve)

            val builder = KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_AGREE_KEY
            ).setAlgorithmParameterSpec(parameterSpec)
            builder.setUserPresenceRequired(true)

            kpg.initialize(builder.build())
            if (kpg.generateKeyPair() != null) {
                return true
            }
        }
        return false
    }

    /**
     * Makes two attempts. If the second attempt also throws, it returns false.
     */
    fun generateKeyStoreKey(keyName: String): Boolean {
        return try {
            _generateKeyStoreKey(keyName)
        } catch (e: Exception) {
            // retry once before giving up
            try {
                _generateKeyStoreKey(keyName)
            } catch (e1: Exception) {
                false
            }
        }
    }

    // FallBack to SecureStore
    fun generateSecureStoreKey(): KeyPair? {
        return try {
            val g = KeyPairGenerator.getInstance("EC")
            g.initialize(ECGenParameterSpec(_curve))
            g.generateKeyPair()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when the keystore is unavailable, the alias is missing, or the entry is not a
     * private key entry.
     */
    fun getEcdhKey(keyName: String?): KeyStore.PrivateKeyEntry? {
        return try {
            val keyStore = getKeyStore()!!
            val entry = keyStore.getEntry(keyName, null)
            if (entry !is KeyStore.PrivateKeyEntry) {
                null
            } else entry
        } catch (e: Exception) {
            null
        }
    }

    /**
     * An external descriptor decodes its Base64 private key for ECDH. Otherwise the Keystore key
     * named keyName is used with the Keystore's ECDH provider. serverPublicKey must be an
     * uncompressed point. Any failure gives null.
     */
    fun sharedSecret(eciesDesc: JSONObject, serverPublicKey: ByteArray): ByteArray? {
        return try {
            val isExternal = eciesDesc.getBoolean(EXTERNAL_STORE_KEY)
            val keyAgree: KeyAgreement
            if (isExternal) {
                keyAgree = KeyAgreement.getInstance("ECDH")
                val privKey = base64ToPrivate(eciesDesc.getString("private"))
                keyAgree.init(privKey)
            } else {
                val keyStore = getKeyStore()
                keyAgree = KeyAgreement.getInstance("ECDH", ANDROID_KEY_STORE)
                val privKey = keyStore!!.getKey(eciesDesc.getString("keyName"), null)
                keyAgree.init(privKey)
            }

            val publicKey = uncompressedByteToPublicKey(serverPublicKey)
            keyAgree.doPhase(publicKey, true)
            keyAgree.generateSecret()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The input layout is [sender public point][32-byte HMAC][ciphertext]. Any failure, including
     * a failed HMAC check, returns an empty array instead of throwing.
     */
    fun decryptBufferEcies(eciesDesc: JSONObject, encryptedData: ByteArray): ByteArray {
        return try {
            // The sender's point length is taken from our own encoded public key, for example 133
            // bytes for secp521r1. If getPublicKey returns "", the length is 0.
            val lengthRead = Base64.decode(getPublicKey(eciesDesc), Base64.NO_WRAP).size
            val publicKeyBuffer = Arrays.copyOfRange(encryptedData, 0, lengthRead)
            val receivedHmac = Arrays.copyOfRange(encryptedData, lengthRead, lengthRead + 32)
            val realEncryptedData = Arrays.copyOfRange(encryptedData, lengthRead + 32, encryptedData.size)

            val sharedSecretBuffer = sharedSecret(eciesDesc, publicKeyBuffer)
            if (sharedSecretBuffer == null) return ByteArray(0)

            // Only bytes 0 to 64 of the ECDH secret go into HKDF, so the sender has to derive from
            // the same 65 bytes to get matching keys.
            val sharedKey = Arrays.copyOfRange(sharedSecretBuffer, 0, 65)
            val salt = ByteArray(0)
            // The key name is the HKDF info, which ties the derived keys to this descriptor's
            // keyName.
            val info = eciesDesc.getString("keyName").toByteArray()
            // The 82-byte output is split as 0–31 AES key, 32–63 HMAC key and 64–79 nonce.
            val outLen = 82
            val kdfBuffer = CryptoUtils.HKDFwithParam(salt, sharedKey, info, outLen)
            if (kdfBuffer == null) return ByteArray(0)
            val aes_key = Arrays.copyOfRange(kdfBuffer, 0, 32)
            val hmac_key = Arrays.copyOfRange(kdfBuffer, 32, 64)
            val ae_nonce = Arrays.copyOfRange(kdfBuffer, 64, 80)

            // The HMAC covers only the ciphertext, not the sender's point.
            val calculateHmac = CryptoUtils.hmac(hmac_key, realEncryptedData)
            if (!Arrays.equals(calculateHmac, receivedHmac)) {
                Log.d("ECIES", "Authentication failed")
                return ByteArray(0)
            }

            return CryptoUtils.AESPKCS7UnWrap(realEncryptedData, aes_key, ae_nonce)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * Returns the Base64 uncompressed public point. External descriptors store it directly;
     * Keystore keys read it from the entry's certificate. Returns "" on failure.
     */
    fun getPublicKey(eciesDesc: JSONObject): String {
        return try {
            val isExternal = eciesDesc.getBoolean(EXTERNAL_STORE_KEY)
            if (isExternal) {
                eciesDesc.getString("public");
            } else {
                val entry = getEcdhKey(eciesDesc.getString("keyName"))!!
                val pub = entry.certificate.publicKey as? ECPublicKey ?: return ""
                val w = pub.w
                val param = pub.params
                val publicUncompress = keyPointToUncompressedByte(w, param)

                Base64.encodeToString(publicUncompress, Base64.NO_WRAP)
            }

        } catch (e: Exception) {
            ""
        }
    }

    /**
     * On success the descriptor is {"keyName":…, "externalStore":false}. Otherwise it also holds
     * "public" and "private", and the returned string is the only copy of that private key.
     * Returns "" on failure.
     */
    fun generateKey(keyName: String): String {
        return try {
            val desc = JSONObject()
            desc.put("keyName", keyName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val success = generateKeyStoreKey(keyName)
                if (success) {
                    desc.put(EXTERNAL_STORE_KEY, false)
                    desc.toString()
                } else {
                    val keyPair = generateSecureStoreKey()
                    desc.put(EXTERNAL_STORE_KEY, true)
                    desc.put("public", publicKeyToBase64(keyPair))
                    desc.put("private", privateKeyToBase64(keyPair))
                    desc.toString()
                }
            } else {
                val keyPair = generateSecureStoreKey()
                desc.put(EXTERNAL_STORE_KEY, true)
                desc.put("public", publicKeyToBase64(keyPair))
                desc.put("private", privateKeyToBase64(keyPair))
                desc.toString()
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Only Keystore-backed descriptors have anything to delete, and it returns true in every other
     * case. Malformed JSON or an unavailable keystore throws to the caller.
     */
    fun delete(eciesDescString: String): Boolean {
        val eciesDesc = JSONObject(eciesDescString)
        if (!eciesDesc.getBoolean(EXTERNAL_STORE_KEY)) {
            val keyStore = getKeyStore()!!
            keyStore.deleteEntry(eciesDesc.getString("keyName"))
        }
        return true
    }
}
