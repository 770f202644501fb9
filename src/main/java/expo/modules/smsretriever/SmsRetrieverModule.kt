package expo.modules.smsretriever

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SmsRetrieverModule : Module() {
    /**
     * Throws ReactContextLost when the React context is gone, so the helper construction below
     * fails instead of receiving null.
     */
    private val context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        // Both helpers are built once, when the module definition runs, and every function below
        // shares them.
        val signHelper = AppSignatureHelper(context)
        val smsHelper = SmsRetrieverHelper(context)
        Name("SmsRetriever")

        Events("onMessage")

        AsyncFunction("getHash") { promise: Promise ->
            try {
                promise.resolve(signHelper.getAppSignatures())
            } catch (e: Exception) {
                // Any failure resolves with an empty list instead of rejecting, so callers of
                // getHash never see a rejection.
                promise.resolve(mutableListOf<String>())
            }
        }

        AsyncFunction("start") { promise: Promise ->
            try {
                // The listener is registered before start is called.
                smsHelper.register(object : SMSListener {
                    override fun onReceive(message: String) {
                        // Each received message is emitted as an onMessage event carrying the raw
                        // text and the OTP that smsHelper extracts from it.
                        this@SmsRetrieverModule.sendEvent("onMessage", mapOf(
                            "value" to message,
                            "otp" to smsHelper.getOTP(message)
                        ))
                    }
                })
                smsHelper.start()
                promise.resolve(true)
            } catch (e: Exception) {
                // Any exception from register or start resolves false rather than rejecting.
                promise.resolve(false)
            }
        }

        AsyncFunction("stop") { promise: Promise ->
            try {
                smsHelper.unregister()
                promise.resolve(true)
            } catch (e: Exception) {
                // As with start, a failed unregister resolves false instead of rejecting.
                promise.resolve(false)
            }
        }
    }
}
