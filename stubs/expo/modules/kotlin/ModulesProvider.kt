package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

/** Stand-in for Expo's module list type, which the app's generated list implements. */
interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
