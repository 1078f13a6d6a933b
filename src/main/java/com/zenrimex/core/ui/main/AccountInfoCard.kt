package com.zenrimex.core.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.SubscriptionInfo
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The account state as the cards show it, read from MoApplication.user. The user's profile
 * fields are Compose state, so the caller recomposes when a login, refresh or logout changes them.
 */
@Composable
fun rememberAccountUiState(): AccountUiState {
    val user = MoApplication.user
    return AccountUiState(
        isLoggedIn = user.isLoggedIn(),
        name = user.name ?: "",
        email = user.email ?: "",
        isPremium = user.isPremium,
        premiumExpirationTimeMillis = user.premiumExpirationDate,
        subscriptions = user.subscriptions,
        isEmailVerified = user.emailVerifiedAt != null,
        profileError = user.getProfileError,
    )
}

/**
 * The account card of the More tab: the signed-in user's name, email and premium state, or a
 * sign-in button; tapping a signed-in card calls [onClick] (the caller opens the details sheet).
 */
@Composable
fun AccountInfoSciFiCard(
    uiState: AccountUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val panelBrushes = rememberSciFiPanelBrushes()
    SciFiPanel(
        modifier = modifier
            .fillMaxWidth()
            .padding(dimensionResource(R.dimen.standard_padding))
            .clickable(enabled = uiState.isLoggedIn, onClick = onClick),
        shape = RoundedCornerShape(28.dp),
        backgroundBrush = panelBrushes.background,
        borderBrush = panelBrushes.border,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    if (uiState.isLoggedIn) {
                        Text(
                            text = uiState.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = uiState.email,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = stringResource(
                                if (uiState.isPremium) R.string.premium_user else R.string.premium_free_label
                            ),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (uiState.isPremium) MaterialTheme.colorScheme.tertiary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.account),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.account_sign_in_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                if (uiState.isLoggedIn) {
                    IconButton(onClick = onClick) {
                        Icon(Icons.Outlined.MoreHoriz, contentDescription = null)
                    }
                }
            }
            // A failed profile refresh (removed user or host, expired token) shows its message.
            if (!uiState.profileError.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = uiState.profileError,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
            if (uiState.isLoggedIn && !uiState.isEmailVerified) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.email_not_verified),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
                OutlinedButton(onClick = { openAccountProfile(context) }) {
                    Text(text = stringResource(id = R.string.verify_email))
                }
            }
            if (!uiState.isLoggedIn) {
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        playDefaultClickSound(context)
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    },
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text(text = stringResource(id = R.string.sign_in))
                }
            }
        }
    }
}

/**
 * Account details: premium state, subscriptions, managing the subscription and logging out (with
 * a confirmation; the sheet closes when the logout has finished).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDetailsBottomSheet(
    uiState: AccountUiState,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val isLoggingOut = remember { mutableStateOf(false) }

    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { Text(text = stringResource(id = R.string.log_off)) },
            text = { Text(text = stringResource(id = R.string.logout_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutConfirm.value = false
                    isLoggingOut.value = true
                    scope.launch { performLogout(context, isLoggingOut, onDismiss) }
                }) {
                    Text(text = stringResource(id = R.string.button_ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm.value = false }) {
                    Text(text = stringResource(id = R.string.cancel))
                }
            }
        )
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = uiState.name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Text(text = uiState.email, style = MaterialTheme.typography.bodyMedium)
            if (!uiState.isEmailVerified) {
                TextButton(onClick = { openAccountProfile(context) }) {
                    Text(text = stringResource(id = R.string.verify_email))
                }
            }
            HorizontalDivider()
            Text(
                text = stringResource(
                    if (uiState.isPremium) R.string.premium_user else R.string.premium_free_label
                ),
                style = MaterialTheme.typography.titleSmall
            )
            uiState.premiumExpirationTimeMillis?.let { expiration ->
                Text(
                    text = DateFormat.getDateTimeInstance().format(Date(expiration)),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (uiState.subscriptions.count { it.status == "active" } > 1) {
                Text(
                    text = stringResource(R.string.multiple_active_subscriptions_warning),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
            uiState.subscriptions.forEach { subscription ->
                SubscriptionRow(subscription)
            }
            if (uiState.subscriptions.isNotEmpty()) {
                OutlinedButton(onClick = { MoApplication.adsManager?.showIAPPage(context) }) {
                    Icon(Icons.Outlined.OpenInNew, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = stringResource(id = R.string.manage_subscription))
                }
            }
            HorizontalDivider()
            Button(
                onClick = { showLogoutConfirm.value = true },
                enabled = !isLoggingOut.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                if (isLoggingOut.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(text = stringResource(id = R.string.log_off))
            }
        }
    }
}

@Composable
private fun SubscriptionRow(subscription: SubscriptionInfo) {
    val source = when (subscription.source) {
        "google_play" -> stringResource(R.string.subscription_source_google_play)
        "app_store" -> stringResource(R.string.subscription_source_app_store)
        "website" -> stringResource(R.string.subscription_source_website)
        else -> subscription.source
    }
    val status = when (subscription.status) {
        "active" -> stringResource(R.string.subscription_status_active)
        "expired", "ended" -> stringResource(R.string.subscription_status_expired)
        "incomplete" -> stringResource(R.string.subscription_status_incomplete)
        else -> subscription.status ?: ""
    }
    Column {
        Text(
            text = stringResource(R.string.subscription_source) + ": " + source,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(text = status, style = MaterialTheme.typography.bodySmall)
        subscription.plan?.let {
            Text(
                text = stringResource(R.string.subscription_plan) + ": " + it,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The period end comes from the backend in seconds.
        subscription.currentPeriodEnd?.let {
            Text(
                text = DateFormat.getDateInstance().format(Date(it * 1000L)),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The account's page on the website (email verification, subscription, deletion).
 */
private fun openAccountProfile(context: android.content.Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Config.domain}/user/profile")))
    } catch (e: android.content.ActivityNotFoundException) {
        e.printStackTrace()
    }
}
