package expo.modules

import com.elvivan.crypto.MayCryptoModule
import com.elvivan.nativeinit.NativeInitModule
import com.elvivan.vendorsignin.VendorSigninModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.smsretriever.SmsRetrieverModule

/** The app's native modules, the list that Expo's autolinking generates. */
class ExpoModulesPackageList : ModulesProvider {
  override fun getModulesList() = listOf(
    MayCryptoModule::class.java,
    NativeInitModule::class.java,
    VendorSigninModule::class.java,
    SmsRetrieverModule::class.java
  )
}
