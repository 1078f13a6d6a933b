/*
 * Builds the About screen in Jetpack Compose. AboutView reads the installed version name and the
 * region flag from Config, then reveals a hero card, a list of action rows and a grid of social
 * buttons one after another. The section composables only draw their content and report taps.
 * Every intent that opens a web page, a store listing or a mail client is built in AboutView's
 * callbacks, which close over the context, the package name and the region flag. Rating goes
 * through StarRatingDialog, and the star count chosen there decides between the store listing and
 * a feedback email. Two previews render the whole screen in a light and a dark theme.
 */
package com.zenrimex.core.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.StarRate
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenrimex.core.Config
import com.zenrimex.core.R
import com.zenrimex.core.ui.components.HighTechBackground
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import java.util.Calendar
import kotlinx.coroutines.delay

/**
 * Root of the About screen. It owns all screen state: the rating dialog flag and the three
 * entrance flags. It passes each section plain callbacks and keeps intent building here, so the
 * sections never touch the context for navigation.
 */
@Composable
fun AboutView() {
    val context = LocalContext.current
    // The application context's package name is used twice: to look up the version name and to
    // build the store listing URIs in the rating callback.
    val packageName = context.applicationContext.packageName
    // Computed once per composition. If the lookup throws, or the package reports no version name,
    // the result is the empty string. HeroSection treats a blank string as a signal to hide the
    // version badge instead of showing a bare "v".
    val versionName = remember {
        try {
            // On API 33 and above, getPackageInfo takes a PackageInfoFlags object. The int-flag
            // overload used in the else branch is deprecated from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0).versionName
            }
        } catch (_: Throwable) {
            null
        } ?: ""
    }
    // Remembered so Config.isCNVersion runs once per composition. The flag picks the subtitle and
    // company name strings, the social icons, and the URLs used by onFirst, onSecond and onThird.
    val isCN = remember { Config.isCNVersion(context) }
    val officialCommunityUrl = stringResource(id = R.string.official_community_url)
    val helperCenterUrl = stringResource(id = R.string.helper_center_url)
    // The subject is the localized prefix followed by the OS release and API level. For example,
    // on API 34 it ends with "(Android 14, API 34)". It is URL-encoded wherever it is put into a
    // mailto URI, so spaces and parentheses survive.
    val feedbackSubject =
        "${stringResource(R.string.about_feedback_email_subject)} (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT})"

    // Controls whether StarRatingDialog is in the composition. It is set by the Rate us row and
    // cleared by both dialog callbacks.
    var showRating by remember { mutableStateOf(false) }

    // All three entrance flags start false so that each AnimatedVisibility below plays its enter
    // transition when its flag turns true.
    var showHero by remember { mutableStateOf(false) }
    var showActions by remember { mutableStateOf(false) }
    var showSocial by remember { mutableStateOf(false) }

    // Staggered entrance of the three sections
    LaunchedEffect(Unit) {
        // If the hero is already visible, the staggered sequence is skipped, so an existing reveal
        // is not replayed.
        if (showHero) return@LaunchedEffect
        showHero = true
        // The sections appear about 80 ms apart: the hero at once, the actions after roughly 80
        // ms, and the social grid after roughly 160 ms. Each then runs its own fade and slide.
        delay(80)
        showActions = true
        delay(80)
        showSocial = true
    }

    // The gradient Box draws a translucent wash over HighTechBackground, going from 10% to 35% of
    // the theme background alpha, top to bottom. The rating dialog is declared as a sibling after
    // it, outside the scrolling column.
    HighTechBackground {
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.background.copy(alpha = 0.10f),
                            MaterialTheme.colorScheme.background.copy(alpha = 0.35f),
                        )
                    )
                )
        ) {
            // The column scrolls as a whole, so the grid inside SocialSection must keep a fixed
            // height. A lazy grid cannot measure inside a vertically scrolling parent with
            // unbounded height.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Fade takes 350 ms and slide takes 450 ms. The slide starts a tenth of the hero's
                // height below its resting place; for example, a 400 px hero starts 40 px lower.
                // The two later sections use an eighth instead.
                AnimatedVisibility(
                    visible = showHero,
                    enter = fadeIn(animationSpec = tween(350)) + slideInVertically(animationSpec = tween(450)) { it / 10 }
                ) {
                    // Darkness is inferred from the background colour's luminance rather than
                    // passed in. Any background with luminance below 0.5 gets the stronger shadow
                    // and dimmer gradient used for dark themes.
                    HeroSection(
                        versionName = versionName,
                        isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
                    )
                }
                // The same 28 dp gap separates the hero from the actions and the actions from the
                // social card.
                Spacer(Modifier.height(28.dp))
                AnimatedVisibility(
                    visible = showActions,
                    enter = fadeIn(animationSpec = tween(350)) + slideInVertically(animationSpec = tween(450)) { it / 8 }
                ) {
                    // Website, community and help each open a VIEW intent for a fixed URL:
                    // Config.domain, or a string resource read during composition. These calls
                    // have no ActivityNotFoundException handling, unlike the email and store
                    // paths. Rate us only raises the dialog flag.
                    ActionSection(
                        isCN = isCN,
                        onOpenOfficialWebsite = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(Config.domain)
                                )
                            )
                        },
                        onOpenCommunity = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(officialCommunityUrl)
                                )
                            )
                        },
                        onOpenHelp = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helperCenterUrl)))
                        },
                        onRateUs = {
                            showRating = true
                        },
                    )
                }
                Spacer(Modifier.height(28.dp))
                AnimatedVisibility(
                    visible = showSocial,
                    enter = fadeIn(animationSpec = tween(350)) + slideInVertically(animationSpec = tween(450)) { it / 8 }
                ) {
                    // Each social callback picks one of two URLs by isCN. SocialSection uses the
                    // same flag to choose matching icons and descriptions, so the region check
                    // must stay consistent in both places.
                    SocialSection(
                        isCN = isCN,
                        onEmail = {
                            try {
                                // The email path builds a SENDTO intent with a mailto URI carrying
                                // the encoded subject. SENDTO with mailto limits resolution to
                                // apps that handle that scheme.
                                val uri = Uri.parse(
                                    "mailto:support@mail.example?subject=${Uri.encode(feedbackSubject)}"
                                )
                                context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                            } catch (e: ActivityNotFoundException) {
                                // When no mail app can handle the intent, the exception is only
                                // printed, so the tap has no visible effect.
                                e.printStackTrace()
                            }
                        },
                        onFirst = {
                            if (isCN) {
                                // Region-specific profile for the first social slot. The chosen
                                // URL must match the icon shown for SocialIconKind.WeiboOrTwitter.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://weibo.com/examplevendor")
                                    )
                                )
                            } else {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://twitter.com/examplevendor")
                                    )
                                )
                            }
                        },
                        onSecond = {
                            if (isCN) {
                                // Second slot. The URL changes with isCN, but SocialSection always
                                // shows ic_tiktok and tiktokDesc for this slot.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://v.douyin.com/examplevendor/")
                                    )
                                )
                            } else {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.tiktok.com/@examplevendor")
                                    )
                                )
                            }
                        },
                        onThird = {
                            if (isCN) {
                                // Third slot. The choice follows the same region flag as the icon,
                                // which is R.drawable.ic_bilibili_fill or
                                // R.drawable.ic_youtube_fill.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://search.bilibili.com/all?keyword=examplevendor")
                                    )
                                )
                            } else {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.youtube.com/c/examplevendor")
                                    )
                                )
                            }
                        },
                    )
                }
                Spacer(Modifier.height(14.dp))
                val companyName =
                    if (isCN) stringResource(R.string.about_company_name_cn) else stringResource(
                        R.string.about_company_name_global
                    )
                // The year is read from the device clock once per composition and formatted with
                // the company name into R.string.about_copyright.
                val year = remember { Calendar.getInstance().get(Calendar.YEAR) }
                Text(
                    stringResource(R.string.about_copyright, year, companyName),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 32.dp),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f),
                    fontWeight = FontWeight.Light,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Because the dialog only exists while the flag is true, its remembered rating is
        // discarded when it closes. Each reopening starts with no stars selected.
        if (showRating) {
            StarRatingDialog(
                onDismiss = { showRating = false },
                onRate = { rating ->
                    showRating = false
                    if (rating >= 4) {
                        // A rating of 4 or 5 opens the store listing through the market scheme.
                        // For example, 5 stars goes here, while 3 stars takes the feedback email
                        // branch below. Both dialog callbacks clear showRating before leaving.
                        try {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$packageName")
                                )
                            )
                        } catch (_: ActivityNotFoundException) {
                            // When no app handles the market URI, the same package id is opened as
                            // a Play Store web page. This fallback itself is not guarded.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                )
                            )
                        }
                    } else {
                        // Ratings of 1 to 3 lead to the same feedback email as the social email
                        // button, with the same subject and the same silent handling of a missing
                        // mail app.
                        try {
                            val uri = Uri.parse(
                                "mailto:support@mail.example?subject=${Uri.encode(feedbackSubject)}"
                            )
                            context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            )
        }
    }
}

/**
 * Draws the hero card: a gradient frame with a soft shadow around a translucent card holding the
 * app icon, the name, a channel label and, when known, a version badge in the top-right corner.
 */
@Composable
private fun HeroSection(versionName: String, isDark: Boolean) {
    val primary = MaterialTheme.colorScheme.primary
    // A fixed accent colour, blended with the theme primary in the frame gradient. Its alpha is
    // higher in dark mode, 0.45 against 0.25.
    val accentBlue = Color(0xFF3B82F6)
    // The shadow uses clip = false so nothing drawn inside is clipped by it. The gradient
    // background plus the 12 dp padding leaves a visible coloured border around the card below.
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 32.dp,
                shape = RoundedCornerShape(20.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = if (isDark) 0.45f else 0.15f),
                spotColor = Color.Black.copy(alpha = if (isDark) 0.45f else 0.15f),
            )
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        primary.copy(alpha = if (isDark) 0.75f else 0.95f),
                        accentBlue.copy(alpha = if (isDark) 0.45f else 0.25f),
                    ),
                ),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(12.dp)
    ) {
        // The card surface is 72% opaque so the gradient frame shows faintly through it. Its
        // elevation is zero because the outer Box already draws the shadow.
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)),
            elevation = CardDefaults.cardElevation(0.dp),
        ) {
            // The Box lets the version badge be aligned to the top-right corner over the centred
            // column without taking up space in it.
            Box(Modifier.fillMaxWidth()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A circular surface with a 12 dp shadow lifts the 95 dp launcher image off
                    // the card.
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp,
                        shadowElevation = 12.dp,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Image(
                                painterResource(id = R.mipmap.ic_launcher_legacy),
                                contentDescription = stringResource(R.string.about_logo_desc),
                                modifier = Modifier.size(95.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(
                        stringResource(R.string.zenrimex),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(18.dp))
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
                        contentColor = LocalContentColor.current,
                    ) {

                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.about_channel_website),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // Shown only when the version lookup gave a non-blank name; otherwise the corner
                // stays empty. The text is prefixed with "v", so "2.1" is shown as "v2.1".
                if (versionName.isNotBlank()) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(18.dp),
                        shape = RoundedCornerShape(999.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.60f),
                    ) {
                        Text(
                            text = "v$versionName",
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out four action rows 14 dp apart. Only the website subtitle varies with isCN. Each row runs
 * playDefaultClickSound with the context before it calls the callback supplied by AboutView.
 */
@Composable
private fun ActionSection(
    isCN: Boolean,
    onOpenOfficialWebsite: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenHelp: () -> Unit,
    onRateUs: () -> Unit,
) {
    // The context is read here only to pass to playDefaultClickSound; navigation stays in
    // AboutView's callbacks.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title is the same in both regions; only the subtitle string switches between the CN
        // and global resources.
        AboutActionRow(
            icon = Icons.Filled.Public,
            title = stringResource(R.string.official_website),
            subtitle = if (isCN) {
                stringResource(R.string.about_website_cn)
            } else {
                stringResource(R.string.about_website_global)
            },
            onClick = {
                playDefaultClickSound(context)
                onOpenOfficialWebsite()
            },
        )
        AboutActionRow(
            icon = Icons.Outlined.PeopleOutline,
            title = stringResource(R.string.community),
            subtitle = stringResource(R.string.about_community_subtitle),
            onClick = {
                playDefaultClickSound(context)
                onOpenCommunity()
            },
        )
        AboutActionRow(
            icon = Icons.Outlined.Help,
            title = stringResource(R.string.help),
            subtitle = stringResource(R.string.about_help_subtitle),
            onClick = {
                playDefaultClickSound(context)
                onOpenHelp()
            },
        )
        AboutActionRow(
            icon = Icons.Filled.StarRate,
            title = stringResource(R.string.about_rate_us),
            subtitle = stringResource(R.string.about_rate_us_subtitle),
            onClick = {
                playDefaultClickSound(context)
                onRateUs()
            },
        )
    }
}

/**
 * One tappable row: a tinted icon tile, a title over a dimmed subtitle, and a trailing chevron.
 * The whole surface is the click target.
 */
@Composable
private fun AboutActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the press ripple is confined to the 16 dp rounded shape
    // instead of spilling out as a rectangle.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Both icons have a null content description, so screen readers announce the row only by
        // its title and subtitle.
        ListItem(
            headlineContent = {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                )
            },
            supportingContent = {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.70f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            leadingContent = {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(14.dp)
                            .size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                )
            },
        )
    }
}

/**
 * Asks for 1 to 5 stars. It reports the chosen count through onRate when confirmed and calls
 * onDismiss on cancel or outside dismissal. Deciding what a given rating leads to is left to the
 * caller.
 */
@Composable
fun StarRatingDialog(
    onDismiss: () -> Unit,
    onRate: (Int) -> Unit,
) {
    // Zero means nothing is chosen yet. The confirm button stays disabled until a star is tapped,
    // so onRate never receives 0.
    var rating by remember { mutableIntStateOf(0) }

    // Tapping star i sets the rating to i, and every star up to i is drawn filled. For example,
    // tapping the third star fills stars 1 to 3 and leaves 4 and 5 outlined. Tapping a lower star
    // reduces the rating the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onRate(rating) },
                enabled = rating > 0,
            ) {
                Text(stringResource(R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.about_rate_us))
        },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                (1..5).forEach { i ->
                    val icon = if (i <= rating) Icons.Filled.Star else Icons.Filled.StarBorder
                    // The description is built inline as "$i star" rather than from a string
                    // resource, so it is not localized.
                    val contentDesc = "$i star"
                    // Selected stars use a fixed colour independent of the theme. Unselected ones
                    // use onSurface at 35% alpha, so they work in both light and dark themes.
                    val tint = if (i <= rating) Color(0xFFFFC107) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
                    // Each star is its own 40 dp click target, and the row centres all five
                    // horizontally.
                    Icon(
                        imageVector = icon,
                        contentDescription = contentDesc,
                        modifier = Modifier
                            .size(40.dp)
                            .clickable { rating = i },
                        tint = tint,
                    )
                }
            }
        },
    )
}

/**
 * Turns the region flag and callbacks into four SocialItem entries and shows them as a single-row
 * grid inside a shadowed card. The first and third icons and descriptions depend on isCN; the
 * second and the email entry do not.
 */
@Composable
private fun SocialSection(
    isCN: Boolean,
    onEmail: () -> Unit,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    onThird: () -> Unit,
) {
    // Descriptions are resolved here, during composition, because stringResource cannot be called
    // inside the remember block below. They are then passed in as keys.
    val firstDesc = if (isCN) {
        stringResource(R.string.about_social_weibo_cd)
    } else {
        stringResource(R.string.about_social_twitter_cd)
    }
    val thirdDesc = if (isCN) {
        stringResource(R.string.about_social_bilibili_cd)
    } else {
        stringResource(R.string.about_social_youtube_cd)
    }
    val tiktokDesc = stringResource(R.string.about_social_tiktok_cd)
    val emailDesc = stringResource(R.string.about_social_email_cd)

    // The list is rebuilt whenever any key changes, including the callback instances. That keeps
    // each item's onClick pointing at the latest lambda from AboutView.
    val items = remember(
        isCN,
        firstDesc,
        thirdDesc,
        tiktokDesc,
        emailDesc,
        onEmail,
        onFirst,
        onSecond,
        onThird,
    ) {
        // The order sets the grid position, left to right. Each SocialIconKind appears once, which
        // the grid's key lambda depends on, because lazy layouts reject duplicate keys.
        listOf(
            SocialItem(
                kind = SocialIconKind.WeiboOrTwitter,
                iconRes = if (isCN) R.drawable.weibo else R.drawable.twitter,
                contentDescription = firstDesc,
                onClick = onFirst,
            ),
            SocialItem(
                kind = SocialIconKind.TikTokOrDouyin,
                iconRes = R.drawable.ic_tiktok,
                contentDescription = tiktokDesc,
                onClick = onSecond,
            ),
            SocialItem(
                kind = SocialIconKind.BilibiliOrYouTube,
                iconRes = if (isCN) R.drawable.ic_bilibili_fill else R.drawable.ic_youtube_fill,
                contentDescription = thirdDesc,
                onClick = onThird,
            ),
            // iconRes 0 falls back to the Material email icon
            SocialItem(
                kind = SocialIconKind.Email,
                iconRes = 0,
                contentDescription = emailDesc,
                onClick = onEmail,
            ),
        )
    }

    // As in the hero, the shadow is drawn unclipped before the rounded translucent background, and
    // the 16 dp padding keeps the title and grid off the card edge.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(20.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.12f),
                spotColor = Color.Black.copy(alpha = 0.12f),
            )
            .background(
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The card heading reuses R.string.main_button_connect.
        Text(
            stringResource(R.string.main_button_connect),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )

        // Four fixed columns hold exactly four items in one row. The 92 dp height is fixed because
        // the lazy grid sits inside the screen's vertically scrolling column, where an unbounded
        // height cannot be measured.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .fillMaxWidth()
                .height(92.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by kind keeps each cell's identity stable if the list is rebuilt in the same
            // order with new callbacks.
            items(items, key = { it.kind }) { item ->
                SocialButton(item)
            }
        }
    }
}

/**
 * Square tappable tile for one SocialItem. It runs playDefaultClickSound with the context, then
 * the item's own onClick.
 */
@Composable
internal fun SocialButton(item: SocialItem) {
    val context = LocalContext.current
    // aspectRatio(1f) makes the tile as tall as its grid cell is wide. clip precedes clickable so
    // the ripple follows the 16 dp corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .clickable {
                playDefaultClickSound(context)
                item.onClick()
            },
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A nonzero iconRes is drawn as a drawable resource. Zero, which only the email entry
            // uses, falls through to the Material email vector. Both are tinted with the theme
            // primary at 24 dp.
            when {
                item.iconRes != 0 -> {
                    Icon(
                        painter = painterResource(id = item.iconRes),
                        contentDescription = item.contentDescription,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }

                else -> {
                    Icon(
                        imageVector = Icons.Filled.Email,
                        contentDescription = item.contentDescription,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

/**
 * Renders AboutView inside the preview theme with its flag set to false.
 */
@Preview
@Composable
fun AboutPreview() {
    PCRemoteAndroidPreviewTheme(false) {
        AboutView()
    }
}

/**
 * The same preview with the theme flag set to true. The luminance check in AboutView then picks
 * the dark-mode hero styling if the preview background is dark.
 */
@Preview
@Composable
fun AboutPreviewDark() {
    PCRemoteAndroidPreviewTheme(true) {
        AboutView()
    }
}
