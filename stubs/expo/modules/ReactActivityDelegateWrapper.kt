package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider

/**
 * Stand-in for Expo's delegate wrapper: when the activity is created it creates the app's modules,
 * from the list that autolinking generates (expo.modules.ExpoModulesPackageList), then runs the
 * wrapped delegate.
 */
class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  lateinit var appContext: AppContext
    private set

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity)
    val provider = Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance()
    (provider as ModulesProvider).getModulesList().forEach {
      appContext.register(it.getDeclaredConstructor().newInstance())
    }
    delegate.onCreate(savedInstanceState)
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
