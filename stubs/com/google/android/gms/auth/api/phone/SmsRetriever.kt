package com.google.android.gms.auth.api.phone

import android.content.Context

/**
 * Stand-in for Google Play services' SMS Retriever. On a device the Play services app watches for
 * an SMS carrying the app's hash and sends it to the app in the SMS_RETRIEVED_ACTION broadcast,
 * with the message in EXTRA_SMS_MESSAGE; that app is not here, so starting the client only lets
 * the app's code run, and the broadcast comes from whoever plays the device.
 */
object SmsRetriever {
  const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
  const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
  const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

  @JvmStatic fun getClient(context: Context) = SmsRetrieverClient()
}

/** Stand-in for the SMS Retriever client: see [SmsRetriever]. */
class SmsRetrieverClient {
  fun startSmsRetriever() {}
}
