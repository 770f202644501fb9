package com.elvivan.vendorsignin

import android.content.Context
import android.content.pm.PackageInfo
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.elvivan.await
import com.elvivan.expo
import com.elvivan.launchApp
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class VendorSigninTest {
  private val saved = CredentialProviderPlayServicesImpl.savedCredentials
  private val google = GoogleIdTokenCredential.Builder()
    .setId("ada@example.com").setIdToken("token-1").setGivenName("Ada").setFamilyName("Lovelace").build()

  @Before
  fun device() {
    // A device whose framework has no Credential Manager service, as before Android 14.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    saved.clear()
    CredentialProviderPlayServicesImpl.userDismisses = false
  }

  private fun installPlayServices() =
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
      .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

  private fun signIn(options: Map<String, Any?>) = launchApp().expo.await("VendorSignin", "signIn", options)

  private fun rejection(options: Map<String, Any?>) =
    assertThrows(CodedException::class.java) { signIn(options) }.code

  @Test
  fun hasPlayServiceFollowsTheDevice() {
    assertEquals(false, launchApp().expo.call("VendorSignin", "hasPlayService", "x"))
    installPlayServices()
    assertEquals(true, launchApp().expo.call("VendorSignin", "hasPlayService", "x"))
  }

  @Test
  fun signsInWithSavedPasswordOrGoogleAccount() {
    installPlayServices()
    saved += PasswordCredential("ada", "s3cret")
    assertEquals(
      mapOf("authenticationType" to "id_password", "userInfo" to mapOf("username" to "ada", "password" to "s3cret")),
      signIn(mapOf("id_password" to true))
    )

    saved.clear()
    saved += google
    val user = mapOf("id" to "ada@example.com", "idToken" to "token-1", "givenName" to "Ada", "familyName" to "Lovelace")
    assertEquals(
      mapOf("authenticationType" to "oauth", "userInfo" to user),
      signIn(mapOf("oauth" to true, "oauthWebClientId" to "web-client"))
    )
    val option = CredentialProviderPlayServicesImpl.lastRequest!!.credentialOptions.single() as GetSignInWithGoogleOption
    assertEquals("web-client", option.serverClientId)
    assertTrue(option.nonce!!.isNotBlank())

    signIn(mapOf("id_password" to true, "oauth" to true, "oauthWebClientId" to "web-client"))
    val options = CredentialProviderPlayServicesImpl.lastRequest!!.credentialOptions
    assertEquals(listOf(GetSignInWithGoogleOption::class.java, GetPasswordOption::class.java), options.map { it.javaClass })
  }

  @Test
  fun rejectsWithTheModulesErrorCodes() {
    assertEquals("error/play-services-not-available", rejection(mapOf("id_password" to true)))
    installPlayServices()
    assertEquals("error/no-provider", rejection(mapOf()))
    assertEquals("error/missing-client-id", rejection(mapOf("oauth" to true)))
    assertEquals("error/cannot-get-credential", rejection(mapOf("id_password" to true)))
    saved += PasswordCredential("ada", "s3cret")
    CredentialProviderPlayServicesImpl.userDismisses = true
    assertEquals("error/signin-canceled", rejection(mapOf("id_password" to true)))
  }

  @Test
  fun exportsItsConstants() {
    assertEquals(
      mapOf("OAUTH_WEB_CLIENT_ID" to "oauthWebClientId", "ID_PASSWORD" to "id_password", "OAUTH" to "oauth", "AUTHENTICATION_TYPE" to "authenticationType"),
      launchApp().expo.constants("VendorSignin")
    )
  }
}
