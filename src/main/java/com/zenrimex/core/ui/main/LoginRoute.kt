package com.zenrimex.core.ui.main

import com.zenrimex.cnportable.PrivacyDialog
import android.app.Activity
import android.content.Context
import android.util.Patterns
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The login screen of [LoginActivity]: email and password or Google sign-in through
 * [LoginScreenViewModel]. [onLoginSuccess] runs on the main thread once a login has succeeded.
 */
@Composable
fun LoginRoute(
    context: Context,
    onLoginSuccess: () -> Unit,
    onRegisterClick: () -> Unit,
    onRequestAccountDeletion: () -> Unit,
    onChinaICPClick: () -> Unit,
    viewModel: LoginScreenViewModel = viewModel(),
) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPrivacy by remember { mutableStateOf(false) }
    // Set on the main thread by either login path; the effect below then hands on the success.
    val lastAuthSucceeded: MutableState<Boolean> = remember { mutableStateOf(false) }
    LaunchedEffect(lastAuthSucceeded.value) {
        if (lastAuthSucceeded.value) onLoginSuccess()
    }

    val uiState = LoginUiState(
        phase = when {
            viewModel.isLogging || viewModel.isGoogleLogging -> LoginPhase.Loading
            lastAuthSucceeded.value -> LoginPhase.Success
            viewModel.errorMsg.isNotEmpty() -> LoginPhase.Error
            else -> LoginPhase.Idle
        },
        message = viewModel.errorMsg.ifEmpty { null },
        canSubmit = !viewModel.isLogging && password.isNotEmpty() &&
            Patterns.EMAIL_ADDRESS.matcher(email).matches(),
        isGoogleLoading = viewModel.isGoogleLogging,
        dialog = when {
            viewModel.showPremiumHostExceededDialog -> LoginDialog.PremiumHostExceeded
            viewModel.showNonPremiumHostExceededDialog -> LoginDialog.NonPremiumHostExceeded
            else -> null
        },
    )

    if (showPrivacy) {
        PrivacyDialog(onDisagree = { showPrivacy = false }, onAgree = { showPrivacy = false })
    }

    LoginContent(
        uiState = uiState,
        email = email,
        password = password,
        onEmailChange = { email = it },
        onPasswordChange = { password = it },
        onSubmit = {
            viewModel.onLogin(context, email, password) {
                CoroutineScope(Dispatchers.Main).launch { lastAuthSucceeded.value = true }
            }
        },
        onGoogleSignIn = {
            val activity = context as? Activity
            if (activity != null) {
                scope.launch { loginGoogleSignIn(viewModel, activity, lastAuthSucceeded) }
            }
        },
        onBack = { (context as? Activity)?.finish() },
        onPrivacyClick = { showPrivacy = true },
        onRegister = onRegisterClick,
        onDeleteAccount = onRequestAccountDeletion,
        onDismissDialog = {
            viewModel.showPremiumHostExceededDialog = false
            viewModel.showNonPremiumHostExceededDialog = false
        },
        onGoPremium = { MoApplication.adsManager?.showIAPPage(context) },
        showChinaICP = Config.isCNVersion(context),
        onChinaICPClick = onChinaICPClick,
    )
}

/**
 * The screen as a function of its state, shared by [LoginRoute] and the previews.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LoginContent(
    uiState: LoginUiState,
    email: String,
    password: String,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onGoogleSignIn: () -> Unit,
    onBack: () -> Unit,
    onPrivacyClick: () -> Unit,
    onRegister: () -> Unit,
    onDeleteAccount: () -> Unit,
    onDismissDialog: () -> Unit,
    onGoPremium: () -> Unit,
    showChinaICP: Boolean,
    onChinaICPClick: () -> Unit,
) {
    when (uiState.dialog) {
        LoginDialog.NonPremiumHostExceeded -> AlertDialog(
            onDismissRequest = onDismissDialog,
            text = { Text(stringResource(R.string.host_limit_exceeded)) },
            confirmButton = {
                TextButton(onClick = {
                    onDismissDialog()
                    onGoPremium()
                }) { Text(stringResource(R.string.go_premium)) }
            },
            dismissButton = {
                TextButton(onClick = onDismissDialog, content = ComposableSingletonsLoginActivity.cancelText)
            }
        )

        LoginDialog.PremiumHostExceeded -> AlertDialog(
            onDismissRequest = onDismissDialog,
            text = { Text(stringResource(R.string.premium_host_limit_exceeded)) },
            confirmButton = {
                TextButton(onClick = onDismissDialog, content = ComposableSingletonsLoginActivity.cancelText)
            }
        )

        null -> {}
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsLoginActivity.loginTitleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsLoginActivity.backIcon)
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            AnimatedContent(
                targetState = uiState.phase,
                label = "loginTitle",
                content = ComposableSingletonsLoginActivity.phaseTitle
            )
            Crossfade(
                targetState = uiState.phase,
                label = "loginProgress",
                content = ComposableSingletonsLoginActivity.phaseProgress
            )
            OutlinedTextField(
                value = email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsLoginActivity.emailLabelText,
                leadingIcon = ComposableSingletonsLoginActivity.personIcon,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsLoginActivity.passwordLabelText,
                leadingIcon = ComposableSingletonsLoginActivity.shieldIcon,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            uiState.message?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = onSubmit,
                enabled = uiState.canSubmit,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.sign_in))
            }
            OutlinedButton(
                onClick = onGoogleSignIn,
                enabled = !uiState.isGoogleLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (uiState.isGoogleLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        painter = painterResource(R.drawable.google_96),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.sign_in_with_google))
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPrivacyClick),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                content = ComposableSingletonsLoginActivity.privacyPolicyRow
            )
            LoginBottomActions(onRegister = onRegister, onDeleteAccount = onDeleteAccount)
            if (showChinaICP) {
                TextButton(
                    onClick = onChinaICPClick,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text(stringResource(R.string.about_company_name_cn))
                }
            }
        }
    }
}

/**
 * Register (on the website) and request account deletion.
 */
@Composable
fun LoginBottomActions(onRegister: () -> Unit, onDeleteAccount: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onRegister, content = ComposableSingletonsLoginActivity.registerText)
        TextButton(onClick = onDeleteAccount, content = ComposableSingletonsLoginActivity.deleteAccountText)
    }
}

@Composable
internal fun LoginPreviewContent(previewModel: LoginPreviewModel) {
    LoginContent(
        uiState = previewModel.uiState,
        email = previewModel.email,
        password = previewModel.password,
        onEmailChange = {},
        onPasswordChange = {},
        onSubmit = {},
        onGoogleSignIn = {},
        onBack = {},
        onPrivacyClick = {},
        onRegister = {},
        onDeleteAccount = {},
        onDismissDialog = {},
        onGoPremium = {},
        showChinaICP = false,
        onChinaICPClick = {},
    )
}
