package expo.modules.smsretriever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * Listens for Play services' retrieved-SMS broadcast and hands each message to the listener.
 */
class SmsRetrieverHelper(private val context: Context) {
    private var listener: SMSListener? = null
    private val otpPattern = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let { listener?.onReceive(it) }
        }
    }

    fun register(listener: SMSListener) {
        this.listener = listener
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // The broadcast comes from the Play services app, which holds SEND_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
    }

    fun start() {
        SmsRetriever.getClient(context).startSmsRetriever()
    }

    /** Throws IllegalArgumentException when nothing is registered. */
    fun unregister() {
        context.unregisterReceiver(receiver)
    }

    /** The message's one-time code: its first group of 4 to 8 digits, or null. */
    fun getOTP(message: String): String? = otpPattern.find(message)?.value
}
