/*
 * Holds composable lambdas as single shared values instead of rebuilding them at each call site.
 * The preview lambdas render AccountInfoSciFiCard in logged-out, logged-in, unverified and premium
 * states, and AccountDetailsBottomSheet with two subscriptions. The remaining lambdas are small
 * text or icon contents, some with a RowScope receiver so they fit Row-scoped content slots.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R
import com.zenrimex.core.data.model.SubscriptionInfo

internal object ComposableSingletonsAccountInfoCardKt {
	val loggedOutCardPreview: @Composable () -> Unit = { AccountInfoSciFiCard(AccountUiState(false, "", "", false, null, emptyList(), true, null), {}) }

	val loggedInCardPreview: @Composable () -> Unit = { AccountInfoSciFiCard(AccountUiState(true, "Alex", "alex@example.com", false, null, listOf(SubscriptionInfo("website", "active", null, null)), true, null), {}) }

	val unverifiedEmailCardPreview: @Composable () -> Unit = { AccountInfoSciFiCard(AccountUiState(true, "Taylor", "taylor@domain.com", false, null, emptyList(), false, null), {}) }

	/**
	 * The L makes the 30-day offset Long arithmetic: 30·24·60·60·1000 = 2,592,000,000 ms, which
	 * exceeds Int's 2,147,483,647 and would overflow as Int.
	 */
	val premiumCardPreview: @Composable () -> Unit = { AccountInfoSciFiCard(AccountUiState(true, "Riley", "riley@icloud.com", true, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000, listOf(SubscriptionInfo("google_play", "active", null, null)), true, null), {}) }

	val logOffText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.log_off)) }

	val cancelText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.cancel)) }

	val signInText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.sign_in)) }

	val logoutConfirmText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.logout_confirm)) }

	val okText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.button_ok)) }

	/**
	 * Shows the same sign_in string as signInText, kept as its own lambda value.
	 */
	val otherSignInText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.sign_in)) }

	val verifyEmailText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.verify_email)) }

	/**
	 * The sheet state is remembered inside the lambda because rememberModalBottomSheetState must
	 * run in composition. The first expiry is in milliseconds, while the website subscription's
	 * time is in seconds: now/1000 plus 2,592,000 s, also 30 days.
	 */
	val accountDetailsSheetPreview: @Composable () -> Unit = { val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true); val s = AccountUiState(true, "Riley", "riley@icloud.com", true, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000, listOf(SubscriptionInfo("google_play", "active", null, null), SubscriptionInfo("website", "active", "premium-monthly-plan", System.currentTimeMillis() / 1000 + 30L * 24 * 60 * 60)), false, null); AccountDetailsBottomSheet(s, sheetState, {}) }

	/**
	 * The icon has a null contentDescription, so accessibility reads only the text; the 8.dp
	 * spacer separates icon and label.
	 */
	val manageSubscriptionContent: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.OpenInNew, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = stringResource(id = R.string.manage_subscription)) }

	val moreIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.MoreHoriz, contentDescription = null) }
}
