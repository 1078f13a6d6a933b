/*
 * Shows the Compose login screen and maps each LoginRoute callback to an activity action. A
 * successful login or the ICP link closes the activity. Register and account deletion open pages
 * under Config.domain in an external viewer. If no app can handle a page, only the stack trace is
 * printed and the screen stays open.
 */
package com.zenrimex.core.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.zenrimex.core.Config
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.utilities.clearProfileErrorOnLogin
import com.zenrimex.utilities.clearProfileErrorOnLoginRetry

class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The activity itself is passed as the context, so finish() in these callbacks
                    // ends this login screen.
                    LoginRoute(
                        context = this ,
                        onLoginSuccess = { this.finish() },
                        onRegisterClick = {
                            try {
                                // ACTION_VIEW lets the system choose any app that handles the URI;
                                // if none does, startActivity throws ActivityNotFoundException.
                                val i = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("${Config.domain}/register")
                                )
                                startActivity(i)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        },
                        onRequestAccountDeletion = {
                            try {
                                // The #deletion fragment stays in the URI sent to the viewer, and
                                // the login screen stays open behind it.
                                val i = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("${Config.domain}/user/profile#deletion")
                                )
                                startActivity(i)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        },
                        onChinaICPClick = {
                            finish()
                        }
                    )
                }
            }
        }
    }

    /**
     * HttpClient calls these on the main thread once the backend has accepted a login (Google
     * sign-in, email and password); a profile error left from before is cleared.
     */
    suspend fun postGoogleLoginTask() = clearProfileErrorOnLogin()

    /**
     * Email login uses the Retry variant of the clearing helper, unlike the Google path above.
     */
    suspend fun postEmailLoginTask() = clearProfileErrorOnLoginRetry()
}
