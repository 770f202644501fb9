package expo.modules.splashscreen

import android.app.Activity

/** Stand-in for Expo's splash screen: it keeps the activity it is registered on, and shows nothing. */
object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
