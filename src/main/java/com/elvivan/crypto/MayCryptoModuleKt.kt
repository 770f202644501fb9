@file:JvmName("MayCryptoModuleKt")

package com.elvivan.crypto

  fun ByteArray.toHex():String = joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }

  /**
   * Non-hex characters make toInt(16) throw; "0aff" gives [10, -1].
   */
  fun String.decodeHex(): ByteArray {
        check(length % 2 == 0) { "Must have an even length" }
        return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
