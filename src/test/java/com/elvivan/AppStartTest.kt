package com.elvivan

import android.os.Build
import android.widget.TextView
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsFromLauncherWithModules() {
    val activity = launchApp()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val shown = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text
    println("Started ${activity.packageName}/${activity.localClassName}: component $shown, modules ${activity.expo.moduleNames}")
    assertSame(activity, SplashScreenManager.activity)
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.mainComponentName)
    assertEquals("main", shown)
    assertEquals(listOf("MayCrypto", "NativeInit", "VendorSignin", "SmsRetriever"), activity.expo.moduleNames.toList())
  }

  @Test
  fun backMovesRootToBackgroundUpToAndroidR() {
    val sdk = Build.VERSION.SDK_INT
    try {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
      val activity = launchApp()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val activity = launchApp()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun initAppResolvesTrue() {
    assertEquals(true, launchApp().expo.await("NativeInit", "initApp"))
  }
}
