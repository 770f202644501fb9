package expo.modules.smsretriever

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

/**
 * Computes the app's SMS Retriever hash strings, one per signing certificate of its package:
 * SHA-256 of "<packageName> <signature>", the first 9 bytes in Base64, cut to 11 characters.
 */
class AppSignatureHelper(private val context: Context) {
    fun getAppSignatures(): List<String> {
        val packageName = context.packageName
        @Suppress("DEPRECATION")
        val signatures = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        return signatures.orEmpty().map { hash(packageName, it.toCharsString()) }
    }

    private fun hash(packageName: String, signature: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$packageName $signature".toByteArray())
        return Base64.encodeToString(digest.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
    }
}
