package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.concurrent.Executor

/**
 * Stand-in for the Google Play services sign-in credential provider (on a device, the Play
 * services app shows the account sheet). It answers from the credentials saved on the device: the
 * first saved one whose type a requested option asks for; nothing that fits gives
 * NoCredentialException, and a user who dismisses the sheet gives
 * GetCredentialCancellationException.
 */
class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {
  override fun isAvailableOnDevice() =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
  ) {
    lastRequest = request
    val credential = savedCredentials.firstOrNull { saved -> request.credentialOptions.any { it.type == saved.type } }
    executor.execute {
      when {
        userDismisses -> callback.onError(GetCredentialCancellationException())
        credential == null -> callback.onError(NoCredentialException())
        else -> callback.onResult(GetCredentialResponse(credential))
      }
    }
  }

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
  ) = TODO("the app only gets credentials")

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>
  ) = TODO("the app only gets credentials")

  companion object {
    /** The credentials saved on the device. */
    val savedCredentials = mutableListOf<Credential>()

    /** Whether the user dismisses the sheet. */
    @Volatile var userDismisses = false

    /** The request the sheet was last shown for. */
    @Volatile var lastRequest: GetCredentialRequest? = null
  }
}

/** Stand-in for the service that names the provider in the manifest; nothing binds it. */
class CredentialProviderMetadataHolder : Service() {
  override fun onBind(intent: Intent?) = null
}
