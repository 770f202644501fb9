package com.elvivan

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does, from its launcher intent. */
fun launchApp(): MainActivity {
  val context = RuntimeEnvironment.getApplication()
  val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
  return Robolectric.buildActivity(activityClass, intent).setup().get()
}

val MainActivity.expo: AppContext
  get() = (reactActivityDelegate as ReactActivityDelegateWrapper).appContext

/** Calls an AsyncFunction the way JS does and waits for its promise. */
fun AppContext.await(module: String, function: String, vararg args: Any?) =
  (call(module, function, *args) as JsPromise).await()
