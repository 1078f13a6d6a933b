/*
 * Shows a modal password prompt while the host being connected to needs a password or has rejected
 * one, and draws nothing in any other state. Confirming hashes the typed text with SHA-256 and
 * sends a short header followed by the digest over the peer connection client's MBus channel.
 * Dismissing the dialog sets the state back to Connecting. The disconnect button instead runs the
 * application clean-up on the main dispatcher.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.Sha256

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun PasswordInputDialog() {
    // The state is read once per composition, and the error outline and message below use this
    // captured value.
    val connectState = MoApplication.connectingHost?.connectState
    // A null host also returns here. Because the remembered fields come after this return, they
    // leave composition with the dialog, so a later prompt starts with an empty field.
    if (connectState != ConnectState.RequirePsw && connectState != ConnectState.WrongPsw) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed text is held as plain text and is not cleared after a send.
    var password by remember { mutableStateOf("") }
    var showPasswordEmptyError by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }

    // Connecting is not one of the states the guard above shows the dialog for.
    AlertDialog(
        onDismissRequest = {
            MoApplication.connectingHost?.connectState = ConnectState.Connecting
        },
        confirmButton = {
            TextButton(onClick = {
                if (password.isEmpty()) {
                    // An empty password sends nothing; it only sets the flag read by the
                    // supporting text and the error outline.
                    showPasswordEmptyError = true
                } else {
                    // If hashing returns null, nothing is sent and the user sees no feedback.
                    Sha256.getSHA256(password)?.let { pswSha ->
                        // header bytes followed by the hash length written at offset 2
                        val getAuthTypeRequest = byteArrayOf(0x04, 0x01, 0, 0, 0, 0).also { arr ->
                            ByteArrayEx.toByteArray(pswSha.size, arr, 2)
                        }

                        // With a 32-byte SHA-256 digest, the request is 6 header bytes plus 32
                        // digest bytes, 38 in all, with the value 32 written starting at index 2.
                        MoApplication.peerConnectionClient?.sendToMBusChannel(
                            getAuthTypeRequest + pswSha
                        )
                    }
                }
            }) {
                ComposableSingletonsPasswordInputDialogKt.sendLambda(this)
            }
        },
        dismissButton = {
            TextButton(onClick = {
                scope.launch(Dispatchers.Main) {
                    // This is launched from the dialog's own coroutine scope and does not change
                    // the connect state here.
                    MoApplication.cleanUp(context)
                }
            }) {
                ComposableSingletonsPasswordInputDialogKt.disconnectLambda(this)
            }
        },
        title = ComposableSingletonsPasswordInputDialogKt.requirePswLambda,
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.psw_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Masking changes only how the text is drawn; the password value itself is
                // unchanged.
                val visualTransformation =
                    if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
                // The first edit after an empty submit clears that error flag, so the warning
                // disappears as soon as the user types.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        if (showPasswordEmptyError) showPasswordEmptyError = false
                        password = it
                    },
                    label = ComposableSingletonsPasswordInputDialogKt.promptPasswordLambda,
                    trailingIcon = {
                        val image = if (passwordVisible)
                            R.drawable.baseline_visibility_24
                        else R.drawable.baseline_visibility_off_24

                        val description = null

                        // Please provide localized description for accessibility services
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the visible-eye image while the text is shown and the
                            // crossed-out image while it is masked.
                            Icon(painter = painterResource(id = image), contentDescription = description)
                        }
                    },
                    supportingText = {
                        when {
                            // The empty-input message takes precedence over the wrong-password
                            // message when both apply. When neither applies, no supporting text is
                            // shown.
                            showPasswordEmptyError -> {
                                Text(stringResource(R.string.psw_empty))
                            }

                            connectState == ConnectState.WrongPsw -> {
                                Text(stringResource(R.string.psw_error))
                            }
                        }
                    },
                    isError = connectState == ConnectState.WrongPsw || showPasswordEmptyError,
                    visualTransformation = visualTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                    ),
                    singleLine = true,
                )
            }
        },
    )
}
