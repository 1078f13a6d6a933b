/*
 * Runs two login paths for a Compose login screen. Email and password go through the shared HTTP
 * client on an IO coroutine. Google sign-in goes through Credential Manager, and the returned ID
 * token is then passed to the same client. The flags isLogging and isGoogleLogging mark each
 * attempt while it runs, errorMsg holds the text to show, and two dialog flags are raised only by
 * specific server error strings. launchGoogleSignIn suspends, so its caller supplies the
 * coroutine, and it hands the credential response to handleSignInWithGoogleOption, which checks
 * the credential type before logging in.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.lifecycle.ViewModel
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginScreenViewModel : ViewModel() {
    val TAG = "LoginVM"

    /**
     * True from the start of onLogin until its IO coroutine finishes, after either success or an
     * IOException.
     */
    var isLogging by mutableStateOf(false)
    var isGoogleLogging by mutableStateOf(false)
    var errorMsg by mutableStateOf("")
    var showPremiumHostExceededDialog by mutableStateOf(false)
    var showNonPremiumHostExceededDialog by mutableStateOf(false)

    /**
     * Returns at once, and the work runs in a new CoroutineScope(Dispatchers.IO) that is not tied
     * to this ViewModel, so onSuccess is invoked on an IO thread.
     */
    fun onLogin(context: Context, email: String, password: String, onSuccess: () -> Unit) {
        isLogging = true
        // Cleared before each attempt so that text from an earlier failure does not stay on
        // screen.
        errorMsg = ""

        CoroutineScope(Dispatchers.IO).launch {
            try {
                MoApplication.httpClient.login(context, email, password)
                onSuccess()
            } catch (e: IOException) {
                e.printStackTrace()
                // The exception message is treated as a server error code. The three known codes
                // map to localized strings, and two of them also raise a dialog flag. Any other
                // message is shown as is, and a null message becomes an empty string.
                errorMsg = when (val msg = e.localizedMessage) {
                    "invalid_user_credential" -> context.getString(R.string.invalid_user_credential)
                    "premium_host_limit_exceeded" -> {
                        showPremiumHostExceededDialog = true
                        context.resources.getString(R.string.premium_host_limit_exceeded)
                    }

                    "host_limit_exceeded" -> {
                        showNonPremiumHostExceededDialog = true
                        context.resources.getString(R.string.host_limit_exceeded)
                    }

                    else -> msg ?: ""
                }
            }
            // Runs after success or a caught IOException; an exception of any other type leaves
            // the coroutine before this line.
            isLogging = false
        }
    }

    // Handles launching Google sign-in
    suspend fun launchGoogleSignIn(context: Context, onSuccess: () -> Unit) {
        // Cleared at the end whatever the outcome, because every Exception thrown inside the try
        // is caught.
        isGoogleLogging = true
        try {
            // Instantiate a Google sign-in request
            val googleIdOption = GetSignInWithGoogleOption
                .Builder("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build()

            // Create the Credential Manager request
            val credentialManager = CredentialManager.create(context)
            // The request carries only the Sign in with Google option, so the expected credential
            // is a CustomCredential holding a Google ID token.
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            // Suspends until the user completes or dismisses the Credential Manager UI; a
            // dismissal or missing credential arrives as an exception and is caught below.
            val result = credentialManager.getCredential(
                context = context,
                request = request
            )
            handleSignInWithGoogleOption(context, result, onSuccess)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get credential ${e.localizedMessage}")
            // Falls back to the generic login_failed string only when the exception has no
            // message.
            errorMsg = e.localizedMessage ?: context.getString(R.string.login_failed)
        }
        isGoogleLogging = false
    }

    /**
     * An IOException from httpClient.login is not caught here; it reaches the catch in
     * launchGoogleSignIn and becomes errorMsg there.
     */
    @Throws(IOException::class)
    fun handleSignInWithGoogleOption(context: Context, result: GetCredentialResponse, onSuccess: () -> Unit) {
        // Handle the successfully returned credential.
        val credential = result.credential
        when (credential) {
            is CustomCredential -> {
                // Only Google ID token credentials go on to login; every other credential is only
                // logged, so errorMsg stays unchanged and onSuccess is not called.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // Use googleIdTokenCredential and extract id to validate and
                        // authenticate on your server.
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        Log.e(
                            "ds", "googleIdTokenCredential: " +
                                    "${googleIdTokenCredential.id}, ${googleIdTokenCredential.displayName}, ${googleIdTokenCredential.profilePictureUri}"
                        )

                        // Uses the two-argument login overload with the raw ID token string
                        // instead of an email and password.
                        MoApplication.httpClient.login(
                            context,
                            googleIdTokenCredential.idToken
                        )

                        onSuccess()
                    } catch (e: GoogleIdTokenParsingException) {
                        // A parse failure is only logged, so the user sees no error message and
                        // the progress flag simply clears.
                        Log.e(TAG, "Received an invalid google id token response", e)
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    Log.e(TAG, "Unexpected type of credential")
                }
            }

            else -> {
                // Catch any unrecognized credential type here.
                Log.e(TAG, "Unexpected type of credential")
            }
        }
    }


}
