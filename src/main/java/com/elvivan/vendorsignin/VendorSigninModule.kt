/*
 * Exposes Android Credential Manager sign-in to JavaScript as an Expo module named VendorSignin. A
 * call to signIn goes to login, which checks Play services and the requested providers and builds
 * a single GetCredentialRequest holding a Google ID option, a password option, or both. It then
 * calls getCredential on a background coroutine and passes the response to handleSignIn.
 * handleSignIn resolves the promise with a map keyed by CONSTANTS values, or rejects it. The keys
 * exported through Constants repeat the CONSTANTS values, so JavaScript and Kotlin use the same
 * strings.
 */
package com.elvivan.vendorsignin

import android.util.Base64
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VendorSigninModule: Module() {
    /**
     * getCredential is a suspend call, so login runs it in a coroutine on this Default-dispatcher
     * scope instead of blocking the caller's thread.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.Default)
    private val TAG = "OneTapSignin"

    /**
     * Returns null when no activity is current. login turns that null into an "error/no-provider"
     * rejection.
     */
    fun initCredentialManager(): CredentialManager? {
        val activity = appContext.currentActivity
        return activity?.let { CredentialManager.create(it) }
    }

    /**
     * Each branch that succeeds resolves and returns. Any branch that does not return falls
     * through to the single rejection at the end.
     */
    fun handleSignIn(result: GetCredentialResponse, promise: Promise) {
        // Handle the successfully returned credential.
        val credential = result.credential

        when (credential) {

            // Passkey credential
            is PublicKeyCredential -> {
                // Passkeys are never requested by login, but a passkey response is still rejected
                // here rather than falling through.
                promise.reject("error/not-implemented", "not implemented passkey retrieval", null)
                return
            }

            // Password credential
            is PasswordCredential -> {
                val username = credential.id
                val password = credential.password
                // For example, the promise resolves to {"authenticationType": "id_password",
                // "userInfo": {"username": id, "password": password}}.
                val userInfo = mapOf("username" to username, "password" to password)
                promise.resolve(
                    mapOf(CONSTANTS.AUTHENTICATION_TYPE.value to CONSTANTS.ID_PASSWORD.value, "userInfo" to userInfo)
                )
                return
            }

            // GoogleId credential
            is CustomCredential -> {
                // Only the Google ID token type is parsed. Other custom types are logged and reach
                // the final rejection.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        // givenName and familyName are nullable in GoogleIdTokenCredential, so the
                        // JavaScript side can receive null for them.
                        val user = mapOf("id" to googleIdTokenCredential.id, "idToken" to googleIdTokenCredential.idToken, "givenName" to googleIdTokenCredential.givenName, "familyName" to googleIdTokenCredential.familyName)
                        promise.resolve(
                            mapOf(CONSTANTS.AUTHENTICATION_TYPE.value to CONSTANTS.OAUTH.value, "userInfo" to user)
                        )
                        return
                    } catch (e: GoogleIdTokenParsingException) {
                        // The parse error is logged but not rethrown, so control continues to the
                        // generic rejection below.
                        Log.e(TAG, "Received an invalid google id token response", e)
                    }
                } else {
                    // Catch any unrecognized custom credential type here.
                    Log.e(TAG, "Unexpected type of credential")
                }
            }

            else -> {
                // Catch any unrecognized credential type here.
                Log.e(TAG, "Unexpected type of credential")
            }
        }

        // This rejection uses the same code as the passkey case, so callers cannot tell the two
        // apart by code.
        promise.reject("error/not-implemented", "Unexpected type of credential", null)

    }

    /**
     * Returns false both when no activity is current and when the availability status is anything
     * other than SUCCESS.
     */
    fun hasPlayService(): Boolean {
        val activity = appContext.currentActivity
        return activity?.let {
            val googleApi = GoogleApiAvailability.getInstance()
            val result = googleApi.isGooglePlayServicesAvailable(it)
            result == ConnectionResult.SUCCESS
        } ?: false
    }


    fun login(options: SigninOptions, promise: Promise) {
        // 40 random bytes encode to 56 URL-safe Base64 characters: 13 full groups plus one padded
        // group. The Google option sends this string as its nonce.
        val nonceBytes = ByteArray(40)
        SecureRandom().nextBytes(nonceBytes)
        val nonce: String = Base64.encodeToString(nonceBytes, Base64.URL_SAFE)
        if (!hasPlayService()) {
            promise.reject("error/play-services-not-available", "Google play services are not available", null)
            return
        }
        val oauthWebClientId = options.oauthWebClientId
        val passwordAuth = options.id_password
        val oauth = options.oauth

         // At least one provider flag must be true, otherwise the request would have no credential
         // options.
         if(!passwordAuth && !oauth) {
             promise.reject("error/no-provider", "You must provide a provider", null)

             return
         }
        // OAuth needs a web client id because GetSignInWithGoogleOption is built from it.
        if((oauthWebClientId == null) && oauth) {
            promise.reject("error/missing-client-id", "You must provide a client id to use passkey or oauth", null)
            return
        }
        // Create a union of authentication methods
        var credentialRequestBuilder = GetCredentialRequest.Builder()

        if(oauth && oauthWebClientId != null) {
            val googleIdOption = GetSignInWithGoogleOption.Builder(oauthWebClientId)
                .setNonce(nonce)
                .build()
           // When both options are added, the system picker shows Google and saved passwords
           // together.
           credentialRequestBuilder =  credentialRequestBuilder.addCredentialOption(googleIdOption)
        }

        if(passwordAuth) {
            val getPasswordOption = GetPasswordOption()
            credentialRequestBuilder = credentialRequestBuilder.addCredentialOption(getPasswordOption)
        }

        coroutineScope.launch {
            val credentialManager = initCredentialManager()
            // A missing activity or CredentialManager rejects inside the coroutine, and
            // return@launch skips handleSignIn.
            try {
                // Launch Credential Manager UI
                // Get credential result
                val credentialResult = credentialManager?.getCredential(
                    context = appContext.currentActivity ?: return@launch promise.reject("error/no-provider", "You must provide a provider", null),
                    request = credentialRequestBuilder.build()
                ) ?: return@launch promise.reject("error/no-provider", "You must provide a provider", null)
                handleSignIn(credentialResult, promise)
            } catch (e: GetCredentialCancellationException) {
                // This catch must stay ahead of the generic Exception catch, because a
                // cancellation is also an Exception.
                promise.reject("error/signin-canceled", " Signing was canceled by user", null)
            }
          catch (e : Exception) {
              e.printStackTrace()
              // Any other failure of getCredential, such as no matching credential, ends up here
              // with a single generic code.
              promise.reject("error/cannot-get-credential", " Cannot get credentials", null)

          }

        }
    }

    override fun definition() = ModuleDefinition {
        // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
        // Can be inferred from module's class name, but it's recommended to set it explicitly for clarity.
        // The module will be accessible from `requireNativeModule('VendorSignin')` in JavaScript.
        Name("VendorSignin")
        // These strings must match the CONSTANTS enum values. handleSignIn builds its result keys
        // from the enum, and JavaScript reads them from these constants.
        Constants(
            "OAUTH_WEB_CLIENT_ID" to "oauthWebClientId",
            "ID_PASSWORD" to "id_password",
            "OAUTH"  to  "oauth",
            "AUTHENTICATION_TYPE" to "authenticationType"
        )

        OnCreate {
            // The manager created here is discarded. login creates a fresh one for each request.
            initCredentialManager()
        }

       // The string argument is ignored, but JavaScript must still pass one.
       Function("hasPlayService") { _: String ->
           hasPlayService()
       }

        // Replaced by the promise-based "signIn" registered below.
        AsyncFunction("signIn") { value: String ->
            sendEvent("onChange", mapOf("value" to value))
        }

        // login reads oauthWebClientId, id_password and oauth from the decoded options.
        AsyncFunction("signIn"){
            options: SigninOptions,
            promise: Promise ->
            login(options, promise)
        }
    }
    /**
     * Kotlin-side copy of the exported constants. Only AUTHENTICATION_TYPE, ID_PASSWORD and OAUTH
     * are read, all in handleSignIn.
     */
    private enum class CONSTANTS(val value: String) {
        OAUTH_WEB_CLIENT_ID("oauthWebClientId"),
        ID_PASSWORD("id_password"),
        OAUTH("oauth"),
        AUTHENTICATION_TYPE("authenticationType")
    }
}
