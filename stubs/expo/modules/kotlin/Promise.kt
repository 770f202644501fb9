package expo.modules.kotlin

/** Stand-in for Expo's promise, which an AsyncFunction settles for the JS side. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
