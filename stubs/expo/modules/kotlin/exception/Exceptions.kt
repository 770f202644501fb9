package expo.modules.kotlin.exception

/** Stand-in for Expo's coded exceptions: the code is what the JS side sees on a rejection. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
