package com.elvivan.crypto

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.security.SecureRandom

class MayCryptoModule : Module() {

  /**
   * Hex-decoded before use as the HKDF info, so it must keep an even number of hex digits.
   */
  private val MAY_INFO = "4083d6f760fe709b74ab237300060bc9"
  private val LOCAL_INFO = "fedcba0987654321fedcba0987654321"

  override fun definition() = ModuleDefinition {
    Name("MayCrypto")

    // Passing a null salt means each signature from the bridge gets a fresh random salt.
    Function("generateSignature") { payload: String, key: String ->
      generateSignature(payload, key, null)
    }
    
    Function("generateKey") { key: String ->
      ECIES.generateKey(key)
    }
    Function("getPublicKey") { key: String ->
      ECIES.getPublicKey(JSONObject(key))
    }
    
    // The data crosses the bridge as Base64 without line breaks, both in and out.
    Function("decryptBufferEcies") { key: String, encodedData: String ->
      val buffer = Base64.decode(encodedData, Base64.NO_WRAP)
      val retData = ECIES.decryptBufferEcies(JSONObject(key),buffer)
      Base64.encodeToString(retData,Base64.NO_WRAP)
    }

    Function("delete") { key: String ->
      ECIES.delete(key)
    }

  }

  fun generateSignature(payload: String, key: String, salt: String?) : String {
    var usedInfoString = MAY_INFO
    // The local test key is paired with its own info value
    if(key == "1234567890abcdef1234567890abcdef") {
      usedInfoString = LOCAL_INFO
    }
    return generateSignature(payload, key, usedInfoString, salt)
  }

  fun generateSignature(payload: String, key: String, usedInfo: String, forcedSalt: String?): String {

    // The random salt is generated every time and is replaced only when forcedSalt is given.
    var salt = ByteArray(16)
    var random = SecureRandom()
    random.nextBytes(salt)

    if (forcedSalt != null) {
        salt = forcedSalt.decodeHex()
    }

    // A key with an odd length makes decodeHex throw IllegalStateException.
    val keyDigest = key.decodeHex()

    // Derive a 32-byte key with HKDF
    var derivedKey: ByteArray? =
            CryptoUtils.HKDFwithParam(salt, keyDigest, usedInfo.decodeHex(), 32)
    // Callers get an empty string rather than an exception when derivation fails.
    if (derivedKey == null) {
        return ""
    }

    // HMAC of the payload with the derived key
    var hmacDigest: ByteArray = CryptoUtils.hmac(derivedKey, payload.toByteArray())

    // The 16-byte salt becomes 32 hex characters before the ';' separator.
    return salt.toHex() + ";" + hmacDigest.toHex()
  }

}

/**
 * Byte -1 formats as "ff", so negative bytes still give two digits.
 */
fun ByteArray.toHex():String = joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }

fun String.decodeHex(): ByteArray {
  check(length % 2 == 0) { "Must have an even length" }
  // "ff" parses to 255, then toByte gives -1, which round-trips with toHex.
  return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
