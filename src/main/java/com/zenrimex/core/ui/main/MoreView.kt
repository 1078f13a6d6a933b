/*
 * Builds the "more" screen: a pull-to-refresh, vertically scrolling column with an account card,
 * an optional rewarded-ad card and a connection card. A pull runs `refresh`, which raises
 * `refreshing` and, when the HTTP client reports no calls in flight, loads the user profile on an
 * IO job. It then waits for that job before lowering the flag. The reward card polls the ads
 * manager until a rewarded ad is ready. After a completed ad it extends the reward expiry on
 * `MoApplication.user`, persists it, and mirrors it in local state so the expiry label recomposes.
 * All three cards read the shared singletons `MoApplication.httpClient`, `adsManager` and `user`
 * rather than values passed in.
 */
package com.zenrimex.core.ui.main

import android.annotation.SuppressLint
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenrimex.core.IAdsManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MoreView() {

    // Scope is tied to this composition, so coroutines started by `refresh` are cancelled when
    // MoreView leaves the tree.
    val scope = rememberCoroutineScope()
    // Single flag read by both the pull state and the indicator; it is true for the whole span of
    // one `refresh` call.
    var refreshing by remember { mutableStateOf(false) }
    val context = LocalContext.current

    var showAccountSheet by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true  // 跳过partial状态，直接完全展开
    )

    // Returns the launched Job. The IO work runs in its own `CoroutineScope`, so cancelling
    // `scope` stops only the waiting coroutine, not the profile request. If `isCallsExist()` is
    // true, no request is made and the flag drops back to false at once.
    fun refresh() = scope.launch {
        refreshing = true
        if (!MoApplication.httpClient.isCallsExist()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Log.e("ds", "getUserProfile")
                    // Only IOException is caught here; the `join()` below waits for the job
                    // whether it completes or fails.
                    MoApplication.httpClient.getUserProfile(context)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }.join()
        }
        // The flag is cleared once the IO job has finished.
        refreshing = false
    }

    // The pull gesture calls `refresh`; the indicator spins while `refreshing` is true.
    val pullRefreshState =
        rememberPullRefreshState(refreshing, ::refresh)
    // One state object is shared by the card and the bottom sheet, so both show the same account
    // data.
    val uiState = rememberAccountUiState()

    // The sheet is composed only while the flag is true; dismissing clears the flag, which removes
    // the sheet from the tree.
    if (showAccountSheet) {
        AccountDetailsBottomSheet(
            uiState = uiState,
            sheetState = sheetState,
            onDismiss = { showAccountSheet = false }
        )
    }

    Box(
        Modifier
            .pullRefresh(pullRefreshState),
    ) {
        // The scrollable column supplies the nested-scroll deltas that `pullRefresh` listens to;
        // without a scrollable child the pull would not register.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            AccountInfoSciFiCard(
                uiState = uiState,
                onClick = { showAccountSheet = true }
            )

            // 激励广告卡片（非订阅用户可见）
            val hasActiveSubscription = uiState.subscriptions.any { it.status == "active" }
            // Falls back to the app-level duration when no ads manager is set. Example:
            // `adsManager` is null and `rewardPremiumDurationMinutes` is 30, so the card is
            // offered with 30 minutes.
            val rewardDuration = MoApplication.adsManager?.getRewardPremiumDurationMinutes()
                ?: MoApplication.rewardPremiumDurationMinutes
            // The card is hidden when any subscription has status "active" or when the duration is
            // zero or negative.
            if (!hasActiveSubscription && rewardDuration > 0) {
                RewardAdSciFiCard(
                    rewardDurationMinutes = rewardDuration,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }

            ConnectionInfoSciFiCard(
                modifier = Modifier.padding(top = 12.dp)
            )
        }
        // Declared after the Column so it draws on top, centred at the top of the Box.
        PullRefreshIndicator(
            refreshing,
            pullRefreshState,
            Modifier.align(Alignment.TopCenter)
        )
    }
}

/**
 * Lets a user watch a rewarded ad for extra premium time. Readiness comes from the ads manager and
 * drives `isAdLoaded` and `isLoadingAd`. A finished ad stacks minutes onto the stored expiry, and
 * the expiry time is shown under the row.
 */
@Composable
private fun RewardAdSciFiCard(
    rewardDurationMinutes: Long,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val cardShape = RoundedCornerShape(28.dp)
    val panelBrushes = rememberSciFiPanelBrushes()
    val scanLineTint = colors.secondary

    var isLoadingAd by remember { mutableStateOf(false) }
    var isAdLoaded by remember {
        // Seeded once from current readiness; it is later updated only by the polling effect and
        // by dismissal.
        mutableStateOf(MoApplication.adsManager?.isRewardedAdReady() == true)
    }
    var premiumExpiration by remember {
        // First candidate for the expiry label; it is refreshed after a reward and when the user's
        // premium date changes.
        mutableStateOf(MoApplication.user.premiumExpirationDate)
    }

    // 初始化：恢复持久化的 reward premium 并预加载广告
    LaunchedEffect(Unit) {
        // Without an ads manager nothing is restored or preloaded. The persisted reward expiry is
        // restored before any load, so the label can show it on first display.
        val adsManager = MoApplication.adsManager ?: return@LaunchedEffect
        MoApplication.user.restoreRewardPremium(context)
        if (!adsManager.isRewardedAdReady()) {
            isLoadingAd = true
            adsManager.loadRewardedAd(context)
        }
    }

    // 轮询广告加载状态
    LaunchedEffect(isLoadingAd) {
        // Re-keyed on `isLoadingAd`. While true, it checks readiness every 500 ms with no upper
        // limit. Once ready, it sets loaded and clears loading, which restarts the effect, and
        // that run returns at once.
        if (!isLoadingAd) return@LaunchedEffect
        delay(500)
        while (true) {
            val adsManager = MoApplication.adsManager
            if (adsManager != null && adsManager.isRewardedAdReady()) {
                isAdLoaded = true
                isLoadingAd = false
                break
            }
            delay(500)
        }
    }

    // 当 premiumExpiration 变化时更新 UI
    LaunchedEffect(MoApplication.user.premiumExpirationDate) {
        // The effect re-runs only when a recomposition reads a different `premiumExpirationDate`
        // than the previous one.
        premiumExpiration = MoApplication.user.premiumExpirationDate
    }

    SciFiPanel(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = dimensionResource(R.dimen.standard_padding)),
        shape = cardShape,
        backgroundBrush = panelBrushes.background,
        borderBrush = panelBrushes.border,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // 图标容器
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(
                            brush = Brush.linearGradient(
                                colorStops = arrayOf(
                                    0f to scanLineTint.copy(alpha = 0.30f),
                                    1f to colors.tertiary.copy(alpha = 0.20f)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PlayCircle,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = scanLineTint
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.watch_ad_get_premium),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = stringResource(R.string.watch_ad_premium_description, rewardDurationMinutes.toInt()),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurface.copy(alpha = 0.7f)
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // `enabled` follows `isAdLoaded`, which can lag the manager. The click therefore
                // rechecks readiness and needs an Activity to show the ad.
                Button(
                    onClick = {
                        val activity = context.getActivity() ?: return@Button
                        val adsManager = MoApplication.adsManager ?: return@Button

                        if (!adsManager.isRewardedAdReady()) {
                            // On a not-ready click, the user is told, polling restarts through
                            // `isLoadingAd`, and a fresh load is requested.
                            Toast.makeText(
                                context,
                                R.string.reward_ad_not_available,
                                Toast.LENGTH_SHORT
                            ).show()
                            // 触发重新加载
                            isLoadingAd = true
                            adsManager.loadRewardedAd(context)
                            return@Button
                        }

                        adsManager.showRewardedAd(
                            activity = activity,
                            listener = object : IAdsManager.RewardedAdListener {
                                // Stacks on a still-valid expiry, otherwise starts from now.
                                // Example: 30 minutes gives 1,800,000 ms. With 10 minutes left the
                                // new expiry is now + 40 min. With a past or null expiry (treated
                                // as 0) it is now + 30 min. The arithmetic is in Long, since the
                                // duration is Long.
                                override fun onRewarded() {
                                    // 授予/累加高级会员时长
                                    val now = System.currentTimeMillis()
                                    val currentExpiration = MoApplication.user.rewardPremiumExpiration ?: 0L
                                    val additionalMs = rewardDurationMinutes * 60 * 1000
                                    val newExpiration = if (currentExpiration > now) {
                                        currentExpiration + additionalMs
                                    } else {
                                        now + additionalMs
                                    }
                                    MoApplication.user.rewardPremiumExpiration = newExpiration
                                    // Persisted right after the in-memory value is set, so
                                    // `restoreRewardPremium` on the next entry reads the extended
                                    // expiry.
                                    MoApplication.user.saveRewardPremium(context)
                                    // 触发 UI 刷新
                                    premiumExpiration = newExpiration

                                    Toast.makeText(
                                        context,
                                        R.string.reward_premium_granted,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                override fun onFailedToShow(message: String) {
                                    Toast.makeText(
                                        context,
                                        R.string.reward_ad_not_available,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                // A dismissed ad is used up, so the button is disabled and polling
                                // restarts. No load is requested here; the button re-enables only
                                // once the manager reports a ready ad.
                                override fun onDismissed() {
                                    isAdLoaded = false
                                    isLoadingAd = true
                                }
                            }
                        )
                    },
                    enabled = isAdLoaded,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = scanLineTint.copy(alpha = 0.22f),
                        contentColor = colors.onSurface
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = scanLineTint.copy(alpha = if (isAdLoaded) 0.55f else 0.20f)
                    )
                ) {
                    // The spinner and "loading" text show while polling; otherwise the button
                    // reads "watch now".
                    if (isLoadingAd) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = colors.onSurface.copy(alpha = 0.6f)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    Text(
                        text = if (isLoadingAd) stringResource(R.string.reward_ad_loading) else stringResource(R.string.watch_now),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // 显示奖励高级会员到期时间
            val expirationTime = premiumExpiration?.takeIf { it > System.currentTimeMillis() }
                ?: MoApplication.user.rewardPremiumExpiration?.takeIf { it > System.currentTimeMillis() }
            // Uses `premiumExpiration` if it lies in the future, else the stored reward expiry.
            // Past values drop out, so the label is hidden. The check runs only at composition, so
            // an expired time stays visible until the next recomposition. Only a short time of day
            // is shown, with no date.
            if (expirationTime != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(
                        R.string.reward_premium_expires_at,
                        SimpleDateFormat.getTimeInstance(
                            SimpleDateFormat.SHORT
                        ).format(Date(expirationTime))
                    ),
                    modifier = Modifier.align(Alignment.End),
                    style = MaterialTheme.typography.labelSmall,
                    color = scanLineTint.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Preview wraps the full screen in the app theme, so it reads the same singletons as at runtime.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Preview(showBackground = true)
@Composable
fun MorePreview() {
    PCRemoteAndroidTheme {
        MoreView()
    }
}
