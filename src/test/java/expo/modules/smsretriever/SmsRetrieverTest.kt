package expo.modules.smsretriever

import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import com.elvivan.expo
import com.elvivan.await
import com.elvivan.launchApp
import com.google.android.gms.auth.api.phone.SmsRetriever
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsRetrieverTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun hashesEachSignatureOfThePackage() {
    val signatures = arrayOf(Signature("3082aa01"), Signature("3082bb02"))
    @Suppress("DEPRECATION")
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = signatures
    val expected = signatures.map {
      val digest = MessageDigest.getInstance("SHA-256").digest("com.elvivan ${it.toCharsString()}".toByteArray())
      Base64.getEncoder().encodeToString(digest.copyOf(9)).take(11)
    }
    assertEquals(expected, launchApp().expo.await("SmsRetriever", "getHash"))
  }

  @Test
  fun startEmitsRetrievedMessagesUntilStopped() {
    val app = launchApp().expo
    val events = mutableListOf<Map<String, Any?>?>()
    app.addListener("SmsRetriever", "onMessage") { events += it }
    assertEquals(false, app.await("SmsRetriever", "stop"))
    assertEquals(true, app.await("SmsRetriever", "start"))
    val messages = listOf("Your code is 482913. <#> hash", "PIN 12 then 4821", "serial 123456789", "no code here")
    messages.forEach(::retrieve)
    assertEquals(messages.zip(listOf("482913", "4821", null, null)).map { mapOf("value" to it.first, "otp" to it.second) }, events)
    assertEquals(true, app.await("SmsRetriever", "stop"))
    retrieve("code 1111")
    assertEquals(4, events.size)
  }

  /**
   * The broadcast Play services sends for a retrieved SMS. Robolectric hands a receiver registered
   * with a permission only the broadcasts sent with that permission.
   */
  private fun retrieve(message: String) {
    val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
    context.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION)
    shadowOf(Looper.getMainLooper()).idle()
  }
}
