package expo.modules.smsretriever

interface SMSListener {
    fun onReceive(message: String)
}
