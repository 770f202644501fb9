/*
 * Registers an Expo module named NativeInit whose async initApp call resolves its promise with
 * true and does no other work.
 */
package com.elvivan.nativeinit

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativeInitModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeInit")
    AsyncFunction("initApp") { promise: Promise ->
      promise.resolve(true)
    }
  }
}
