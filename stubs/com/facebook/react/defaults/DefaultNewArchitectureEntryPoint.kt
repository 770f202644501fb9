package com.facebook.react.defaults

/** Stand-in for React Native's new-architecture switches: the stand-in host has no Fabric renderer. */
object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
