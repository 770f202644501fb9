package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

/**
 * Stand-in for Google Play services' availability check: it answers from the device's package
 * manager, success when the Play services app is installed, service missing otherwise.
 */
class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int = try {
    context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
    ConnectionResult.SUCCESS
  } catch (e: PackageManager.NameNotFoundException) {
    ConnectionResult.SERVICE_MISSING
  }

  companion object {
    const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
    private val instance = GoogleApiAvailability()

    @JvmStatic fun getInstance() = instance
  }
}

/** Stand-in for Play services' result codes. */
class ConnectionResult {
  companion object {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
  }
}
