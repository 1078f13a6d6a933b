/*
 * Builds the app's main screen: a Scaffold whose top bar, custom animated bottom tab bar and
 * navigation host all follow the current back-stack route. The route becomes a tab index that
 * picks the highlighted tab, hides the top bar on two tabs and sets whether a back button appears.
 * Shared remembered state links the pieces: the full-screen flag hides the tab bar, the measured
 * bottom bar height goes to the touchpad, and the picked game and its view model pass from the
 * portal to the "game" route. Global flags on MoApplication decide whether the premium sheet and
 * the rating dialog show, and playDefaultClickSound is called before most click actions.
 */
package com.zenrimex.core.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zenrimex.core.BannerAdView
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.gamecenter.GameCenterPortalViewModel
import com.zenrimex.gamecenter.GameInfo
import com.zenrimex.gamecenter.GameListView
import com.zenrimex.gamecenter.GameRomsScreen
import com.zenrimex.gamecenter.GameCenterPortalScreen
import com.zenrimex.gamecenter.GameCenterDisconnectedView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top app bar with an optional back button.
 *
 * @param title text shown in the bar
 * @param canNavigateBack whether the back button is shown
 * @param navigateUp called when the back button is clicked
 * @param modifier [Modifier]
 * @param scrollBehavior scroll behavior of the bar
 * @param actions content shown at the end of the bar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZenrimexAppBar(
    title: String,
    canNavigateBack: Boolean,
    navigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    scrollBehavior: TopAppBarScrollBehavior,
    actions: @Composable () -> Unit = {},
) {
    // Captured here so the back-button click can play the click sound, which needs a Context.
    val context = LocalContext.current
    TopAppBar(
        title = {
            Text(
                text = title,
            )
        },
        modifier = modifier,
        navigationIcon = {
            if (canNavigateBack) {
                // The click sound plays before navigateUp, so it still plays even when navigateUp
                // has nowhere to go.
                IconButton(onClick = {
                    playDefaultClickSound(context)
                    navigateUp()
                }) {
                    // The icon has a null content description, so accessibility services get no
                    // label for this button.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        },
        actions = { actions() },
        scrollBehavior = scrollBehavior,
    )
}

/**
 * Main screen: app bar, bottom bar and navigation host.
 *
 * @param modifier [Modifier]
 * @param navController [NavHostController]
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZenrimexApp(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
) {
    // List order sets the tab indices used below: Touchpad 0, GameConsoles 1, Layouts 2, Utilities
    // 3, More 4. The top bar hides on indices 0 and 2, and SciFiBottomBar places its indicator by
    // the same index, so reordering this list changes both.
    val zenrimexViews = listOf(
        ZenrimexView.Touchpad,
        ZenrimexView.GameConsoles,
        ZenrimexView.Layouts,
        ZenrimexView.Utilities,
        ZenrimexView.More
    )
    // Collected as state, so every navigation recomposes this function with the new route and
    // recomputes currentIndex.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // Settings and about are reached from the More tab, so they keep More highlighted. The game
    // route is reached from GameConsoles, so it keeps GameConsoles highlighted. Any other route
    // that is not a tab name (including null before the graph has a destination) resolves to
    // index 0.
    val currentIndex = if (currentRoute == "settings" || currentRoute == "about") {
        // For example, the route "about" gives index 4 here, so More stays selected and the top
        // bar stays visible.
        zenrimexViews.indexOf(ZenrimexView.More)
    } else if (currentRoute == "game") {
        // The game route is entered only from the GameConsoles portal, so index 1 is kept while a
        // game's ROM list is open.
        zenrimexViews.indexOf(ZenrimexView.GameConsoles)
    } else {
        // Tab matching compares the route string with ZenrimexView.name, so the composable routes
        // below must stay spelled exactly as those names.
        zenrimexViews.indexOfFirst { it.name == currentRoute }.let { if (it < 0) 0 else it }
    }

    // The bottom bar is hidden while this is true
    val isFullScreen = remember { mutableStateOf(false) }
    // Both the Utilities top-bar button and the touchpad's shortcuts callback set this to true.
    // Only the sheet's dismiss callback and the route effect below set it back to false.
    val showUtilitiesShortcutsSheet = remember { mutableStateOf(false) }
    // Keyed on the route, so the effect runs once per navigation rather than on every
    // recomposition. A sheet opened from Touchpad therefore stays open until it is dismissed or
    // the route changes to something other than Utilities.
    LaunchedEffect(currentRoute) {
        if (currentRoute != "Utilities") showUtilitiesShortcutsSheet.value = false
    }
    // A pinned behaviour keeps the bar in place. Its nested-scroll connection is still attached to
    // the Scaffold below, so scrolling content can change the bar's appearance.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(rememberTopAppBarState())
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the premium sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both messages are resolved during composition because the snackbar callbacks run later in a
    // coroutine, where stringResource cannot be called.
    val gameLaunchSuccessMessage = stringResource(R.string.game_launch_success)
    val launchFailedMessage = stringResource(R.string.launch_failed)
    // Height in pixels of the bottom bar column, measured inside its navigation-bar inset padding.
    // It stays 0 until the first layout pass and is passed to TouchPadScreen.
    var bottomBarHeight by remember { mutableIntStateOf(0) }
    // Connection card: shown while disconnected; after a new connection it is hidden after 3 seconds
    val isConnected = MoApplication.connectedHost?.isAuthenticated == true
    // Holds the connection state from the previous effect run. This lets the effect tell a fresh
    // connection apart from one that was already there when the screen first composed.
    val wasConnected = remember { mutableStateOf(isConnected) }
    // If the host is already authenticated at first composition, the card starts hidden and no
    // 3-second flash happens.
    val showConnectionCard = remember { mutableStateOf(!isConnected) }
    // Keyed on isConnected, so a change cancels any running 3-second wait and starts a new run. If
    // the wait is cancelled, wasConnected is not updated on that run.
    LaunchedEffect(isConnected) {
        if (!isConnected) {
            // While disconnected the card stays visible with no timeout.
            showConnectionCard.value = true
        } else if (!wasConnected.value) {
            // This branch runs only on a false-to-true change. The card is shown, and hidden again
            // after the 3000 ms delay.
            showConnectionCard.value = true
            delay(3000)
            showConnectionCard.value = false
        }
        // Recorded last, so the next run compares against the state this run acted on.
        wasConnected.value = isConnected
    }
    // Each destination below writes its title here during composition, and the top bar reads it.
    // The title therefore follows whichever destination composed most recently.
    val currentGamePageTitle = remember { mutableStateOf("") }
    // Set together with selectedGameViewModel by the portal's onPlatformPicked callback just
    // before navigating to "game". The game route renders nothing while either is null.
    val selectedGame = remember { mutableStateOf<GameInfo?>(null) }
    val selectedGameViewModel = remember { mutableStateOf<GameCenterPortalViewModel?>(null) }

    // The nested-scroll connection is attached at the Scaffold so scrolling in any destination
    // reaches the top bar's scroll behaviour.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            if (currentIndex == 0 || currentIndex == 2) return@Scaffold
            ZenrimexAppBar(
                title = currentGamePageTitle.value,
                canNavigateBack = zenrimexViews.find { it.name == currentRoute } == null,
                navigateUp = { navController.navigateUp() },
                scrollBehavior = scrollBehavior,
                actions = {
                    if (currentRoute == ZenrimexView.Utilities.name) {
                        // Shown only on the Utilities tab. It opens the same shortcuts sheet that
                        // Touchpad can open through its callback.
                        TextButton(
                            contentPadding = PaddingValues(10.dp, 6.dp),
                            onClick = {
                                playDefaultClickSound(context)
                                showUtilitiesShortcutsSheet.value = true
                            }
                        ) {
                            // The icon is sized to 18dp and followed by a 6dp spacer, to sit
                            // inline with the button label.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Shortcut,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            // Fixed gap between the shortcut icon and its label.
                            Spacer(Modifier.size(6.dp))
                            // The label is resolved here because action content is composable and
                            // can call stringResource.
                            Text(stringResource(R.string.shortcuts))
                        }
                    }
                    if (currentRoute == ZenrimexView.More.name) {
                        // The settings gear appears only on the More tab. Settings, and About
                        // below it, then keep More highlighted through the route mapping above.
                        IconButton(onClick = {
                            playDefaultClickSound(context)
                            navController.navigate("settings")
                        }) {
                            // Like the back button, this icon has a null content description.
                            Icon(
                                imageVector = Icons.Filled.Settings,
                                contentDescription = null
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            Column(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .onGloballyPositioned {
                        // boundsInRoot is measured after windowInsetsPadding in the modifier
                        // chain, so the navigation-bar inset is not included. The tab bar,
                        // connection card and banner all count toward the height.
                        val bounds = it.boundsInRoot()
                        // For example, bounds from 1800f to 2010.5f give 210 after toInt
                        // truncation.
                        bottomBarHeight = (bounds.bottom - bounds.top).toInt()
                    }
            ) {
                // Full-screen mode hides only the tab bar. The connection card and banner below
                // keep their own visibility rules.
                AnimatedVisibility(visible = !isFullScreen.value) {
                    // Receives the same list and index computed above, so highlight and order stay
                    // consistent.
                    SciFiBottomBar(
                        items = zenrimexViews,
                        selectedIndex = currentIndex,
                        onItemClick = { zenrimexView ->
                            playDefaultClickSound(context)
                            navController.navigate(zenrimexView.name) {
                                // Pop up to the graph root so switching tabs keeps a single entry
                                popUpTo(navController.graph.id) {
                                    // inclusive together with saveState pops the whole back stack,
                                    // including the start destination, and saves the popped
                                    // entries' state. Each tab switch therefore leaves one entry
                                    // on the stack.
                                    inclusive = true
                                    // Saved state is keyed by the popped start destination, and
                                    // restoreState below brings it back when that tab is selected
                                    // again.
                                    saveState = true
                                }
                                // Tapping the already selected tab does not push a duplicate copy
                                // of the same destination.
                                launchSingleTop = true
                                // Restores any state earlier saved for the target tab, for example
                                // after the user left it through another tab.
                                restoreState = true
                            }
                        }
                    )
                }
                // Driven only by the connection effect above.
                AnimatedVisibility(visible = showConnectionCard.value) {
                    // Sits under the tab bar inside the same measured column, so its height is
                    // part of bottomBarHeight.
                    ConnectionCard()
                }
                // The banner needs all three: an authenticated host, a non-premium user and an
                // initialized ad SDK. Whether it disappears when any of these changes depends on
                // those values triggering a recomposition.
                AnimatedVisibility(
                    visible = MoApplication.connectedHost?.isAuthenticated == true &&
                        !MoApplication.user.isPremium && Config.isSDKInitialized
                ) {
                    // When shown, the banner is also counted in bottomBarHeight.
                    BannerAdView()
                }
            }
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        },
    ) { innerPadding ->
        Box(modifier.padding(innerPadding)) {
            // Routes are plain strings. The tab routes must match ZenrimexView names exactly,
            // because tab selection and canNavigateBack both compare against those names.
            NavHost(
                navController = navController,
                startDestination = "Touchpad",
                enterTransition = {
                    if (targetState.destination.route in listOf("settings", "about", "game")) {
                        // Pushing settings, about or game slides the new page in from the right
                        // edge over 280 ms. The full width is used as the starting offset.
                        slideInHorizontally(animationSpec = tween(280), initialOffsetX = { it })
                    } else {
                        // Switching between tabs has no enter animation.
                        EnterTransition.None
                    }
                },
                exitTransition = {
                    if (targetState.destination.route in listOf("settings", "about", "game")) {
                        // The page being left slides out to the left, but only when the target is
                        // one of the three pushed routes.
                        slideOutHorizontally(animationSpec = tween(280), targetOffsetX = { -it })
                    } else {
                        // All other exits happen instantly.
                        ExitTransition.None
                    }
                },
                popEnterTransition = {
                    if (initialState.destination.route in listOf("settings", "about", "game")) {
                        // On pop, the transition checks the route being left (initialState). When
                        // that is a pushed page, the revealed page comes back in from the left.
                        slideInHorizontally(animationSpec = tween(280), initialOffsetX = { -it })
                    } else {
                        // Pops that do not leave one of the three pushed routes use no enter
                        // animation.
                        EnterTransition.None
                    }
                },
                popExitTransition = {
                    if (initialState.destination.route in listOf("settings", "about", "game")) {
                        // The popped page leaves toward the right, mirroring its entry animation.
                        slideOutHorizontally(animationSpec = tween(280), targetOffsetX = { it })
                    } else {
                        // Pops that do not leave one of the three pushed routes use no exit
                        // animation.
                        ExitTransition.None
                    }
                },
            ) {
                // Start destination and index 0, so no top bar is drawn here. The title write
                // still runs.
                composable("Touchpad") {
                    currentGamePageTitle.value = stringResource(id = R.string.touchpad)
                    // Receives the measured bar height, the shared snackbar host and the
                    // full-screen flag. Through the flag the touchpad can hide the tab bar.
                    TouchPadScreen(
                        bottomBarHeight,
                        snackbarHostState,
                        isFullScreen,
                        onUtilitiesShortcutsClick = {
                            playDefaultClickSound(context)
                            showUtilitiesShortcutsSheet.value = true
                        }
                    )
                }

                // The content depends on the host connection: a portal for hosts that report
                // support for the new game center, an older game list for other hosts, and a
                // connect prompt when not authenticated.
                composable("GameConsoles") {
                    // An authenticated connectedHost is required before peerConnectionClient is
                    // queried.
                    if (MoApplication.connectedHost?.isAuthenticated == true) {
                        // Uses == true, so a null client counts as unsupported and falls through
                        // to GameListView.
                        if (MoApplication.peerConnectionClient?.hostSupportNewGameCenter() == true) {
                            currentGamePageTitle.value = stringResource(id = R.string.game_consoles)
                            // Picking a platform stores the game and its view model first, then
                            // navigates. The "game" route reads both values when it composes.
                            GameCenterPortalScreen(
                                onPlatformPicked = { gameInfo, viewModel ->
                                    selectedGame.value = gameInfo
                                    selectedGameViewModel.value = viewModel
                                    navController.navigate("game")
                                }
                            )
                        } else {
                            currentGamePageTitle.value = stringResource(id = R.string.games)
                            // Launch results are shown as a snackbar with the pre-resolved success
                            // or failure message.
                            GameListView(
                                onLaunchResult = { success ->
                                    scope.launch(Dispatchers.Main) {
                                        snackbarHostState.showSnackbar(
                                            if (success) gameLaunchSuccessMessage else launchFailedMessage
                                        )
                                    }
                                }
                            )
                        }
                    } else {
                        currentGamePageTitle.value = stringResource(id = R.string.game_consoles)
                        // The trailing lambda opens the host scan screen as a separate activity
                        // started from this Context.
                        GameCenterDisconnectedView {
                            playDefaultClickSound(context)
                            // Starting the activity from the current Context keeps the user in the
                            // same task.
                            context.startActivity(Intent(context, HostScanActivity::class.java))
                        }
                    }
                }

                // Index 2, so like Touchpad it shows no top bar.
                composable("Layouts") {
                    currentGamePageTitle.value = stringResource(id = R.string.layouts)
                    // Receives false and the shared snackbar host.
                    LayoutsScreen(false, snackbarHostState)
                }

                composable("Utilities") {
                    currentGamePageTitle.value = stringResource(id = R.string.utility_tools)
                    // Receives the shared snackbar host. The shortcuts sheet for this tab is
                    // hosted outside the NavHost below.
                    UtilitiesView(snackbarHostState)
                }

                composable("More") {
                    currentGamePageTitle.value = stringResource(id = R.string.account_connections)
                    // Its title comes from the account_connections resource, and the top bar adds
                    // the settings gear on this route.
                    MoreView()
                }

                composable("settings") {
                    currentGamePageTitle.value = stringResource(id = R.string.ms_title_settings)
                    // About is pushed on top of settings, so Back from About returns to settings.
                    SettingsView(
                        onAboutClick = { navController.navigate("about") }
                    )
                }

                composable("about") {
                    currentGamePageTitle.value = stringResource(id = R.string.about_title)
                    // Not a tab name, so the top bar shows a back button here.
                    AboutView()
                }

                composable("game") {
                    // Both values are read from remembered state rather than from navigation
                    // arguments.
                    val game = selectedGame.value
                    val gameViewModel = selectedGameViewModel.value
                    // If either value is missing, the destination composes nothing, and the
                    // previous title stays in the top bar.
                    if (game == null || gameViewModel == null) return@composable
                    // The title is the game's display name, read through .value.
                    currentGamePageTitle.value = game.displayName.value
                    GameRomsScreen(
                        gameInfo = game,
                        gameListModel = gameViewModel,
                        onBack = { navController.popBackStack() },
                        onLaunchGameByIdReady = { success ->
                            scope.launch(Dispatchers.Main) {
                                // Uses the same success and failure messages as the older game
                                // list.
                                snackbarHostState.showSnackbar(
                                    if (success) gameLaunchSuccessMessage else launchFailedMessage
                                )
                            }
                        }
                    )
                }
            }

            // Placed after NavHost in the same Box, so the sheet is drawn above whichever
            // destination is showing.
            UtilitiesShortcutsSheetHost(
                showUtilitiesShortcutsSheet = showUtilitiesShortcutsSheet.value,
                onDismissRequest = { showUtilitiesShortcutsSheet.value = false },
                snackbarHostState = snackbarHostState,
            )

            // The premium sheet is driven by a global flag on MoApplication. Both the sheet's own
            // dismissal and the view's close callback clear the flag, which removes the sheet.
            if (MoApplication.showPremiumFeatureDialog) {
                ModalBottomSheet(
                    onDismissRequest = { MoApplication.showPremiumFeatureDialog = false },
                    sheetState = sheetState
                ) {
                    // A full-width row with 20dp padding around the premium content.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PremiumFeatureView(onClose = {
                            MoApplication.showPremiumFeatureDialog = false
                        })
                    }
                }
            }
            // The rating dialog is also driven by a global MoApplication flag, and it is cleared
            // as soon as the user dismisses or rates.
            if (MoApplication.showRateDialog) {
                // The app's own package name is used to build the store page URIs below.
                val packageName = context.applicationContext.packageName
                // The device release and API level are appended to the localized subject, for
                // example "<subject> (Android 14, API 34)".
                val subject = stringResource(R.string.about_feedback_email_subject) + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")"
                // The flag is cleared before the follow-up intent starts, so the dialog will not
                // reappear on recomposition.
                StarRatingDialog(
                    onDismiss = { MoApplication.showRateDialog = false },
                    onRate = { stars ->
                        MoApplication.showRateDialog = false
                        if (stars >= 4) {
                            // A rating of 4 or 5 opens the store; lower ratings open a feedback
                            // email instead.
                            try {
                                // The market scheme needs a store app installed to handle it.
                                // ActivityNotFoundException triggers the web fallback.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                                )
                            } catch (_: ActivityNotFoundException) {
                                // The fallback opens the store page over https. Nothing catches a
                                // failure here, so a device with no browser would throw.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                    )
                                )
                            }
                        } else {
                            // The subject is percent-encoded with Uri.encode, so spaces and
                            // parentheses survive in the mailto query.
                            try {
                                // ACTION_SENDTO with a mailto URI is aimed at email apps.
                                val uri = Uri.parse("mailto:support@vendor.example?subject=" + Uri.encode(subject))
                                context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                            } catch (e: ActivityNotFoundException) {
                                // When no email app exists, the exception is only logged, and the
                                // dialog has already closed.
                                e.printStackTrace()
                            }
                        }
                    }
                )
            }

        }
    }
}

/**
 * A preview of the app in light mode
 */
@Preview(
    showSystemUi = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
)
/**
 * Light preview: it passes false to the preview theme and sets the night-mode-off uiMode.
 */
@Composable
private fun MainPreviewLight() {
    // The preview composes the full app with a fresh NavController, so it starts on Touchpad.
    PCRemoteAndroidPreviewTheme(false) {
        ZenrimexApp()
    }
}

/**
 * A preview of the app in dark mode
 */
@Preview(
    showSystemUi = true,
    uiMode = Configuration.UI_MODE_NIGHT_YES,
)
/**
 * Dark preview: it passes true to the preview theme and sets the night-mode-on uiMode.
 */
@Composable
private fun MainPreviewDark() {
    // Same full-app preview as the light version, with only the theme flag changed.
    PCRemoteAndroidPreviewTheme(true) {
        ZenrimexApp()
    }
}


/**
 * Play default click sound
 * @param context Context of the app
 */
fun playDefaultClickSound(context: Context) {
    // Reads the system-wide touch sounds setting. The default of 1 means a missing setting counts
    // as enabled, and only an explicit 0 mutes the click.
    if (Settings.System.getInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0)
    {
        // The AudioManager system service is cast directly, with no null check.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        // Plays the standard key-click effect at volume 1.0f.
        audio.playSoundEffect(android.media.AudioManager.FX_KEY_CLICK, 1.0f)
    }
}

// ===== Custom Bottom Bar (Sci-Fi style) =====

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun SciFiBottomBar(
    items: List<ZenrimexView>,
    selectedIndex: Int,
    onItemClick: (ZenrimexView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition. Both brushes below are remembered against the colours they use,
    // so they are rebuilt only when the theme colours change.
    val colorScheme = MaterialTheme.colorScheme
    // The same shape is used for shadow, clip and border, so all three line up.
    val barShape = RoundedCornerShape(26.dp)
    // A vertical fade from a 0.9-alpha surface variant down to a 0.97-alpha surface.
    val barGradient = remember(colorScheme) {
        Brush.verticalGradient(
            listOf(
                colorScheme.surfaceVariant.copy(alpha = 0.9f),
                colorScheme.surface.copy(alpha = 0.97f)
            )
        )
    }
    // The tertiary colour drives the border, shadow tint, indicator and selected icon tint.
    val accent = colorScheme.tertiary
    // Keyed on both colours it uses, so a change to either rebuilds the border brush.
    val borderBrush = remember(accent, colorScheme.outline) {
        Brush.verticalGradient(
            listOf(
                accent.copy(alpha = 0.22f),
                colorScheme.outline.copy(alpha = 0.10f)
            )
        )
    }
    // The order matters: padding first, then shadow outside the clip, then the clipped background,
    // then the border drawn on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .shadow(12.dp, barShape, ambientColor = accent.copy(alpha = 0.08f), spotColor = accent.copy(alpha = 0.14f))
            .clip(barShape)
            .background(barGradient)
            .border(width = 0.5.dp, brush = borderBrush, shape = barShape)
    ) {
        // Needed to turn the measured pixel width into Dp for the indicator.
        val density = LocalDensity.current
        // Filled by onSizeChanged after the 4dp padding, so it is the inner width. It stays 0
        // until the first measure.
        var rowWidthPx by remember { mutableIntStateOf(0) }
        // Remembered so the indicator does not build a new shape on every recomposition.
        val indicatorShape = remember { RoundedCornerShape(20.dp) }
        Box(
            Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .onSizeChanged { rowWidthPx = it.width }
        ) {
            // Uses integer pixel division, so any remainder is dropped. For example, 1003 px
            // across 5 items gives 200 px each, which is 80dp at density 2.5.
            val itemWidthDp: Dp = remember(rowWidthPx, items.size) {
                // Guards against an unmeasured row and against division by zero when the list is
                // empty.
                if (rowWidthPx > 0 && items.isNotEmpty()) {
                    with(density) { (rowWidthPx / items.size).toDp() }
                } else 0.dp
            }
            // The target offset is index times item width. With 80dp items, selecting index 3
            // springs the indicator to 240dp.
            val indicatorOffset by androidx.compose.animation.core.animateDpAsState(
                targetValue = (selectedIndex * itemWidthDp.value).dp,
                animationSpec = androidx.compose.animation.core.spring(
                    dampingRatio = 0.75f,
                    stiffness = 400f
                ),
                label = "selectorSlide"
            )
            // The indicator is drawn only after a real width is known, which avoids a zero-width
            // frame at offset 0.
            if (rowWidthPx > 0) {
                // The indicator is 52dp tall inside the 56dp row. With 4dp horizontal and 2dp
                // vertical inner padding, it sits inset within its slot.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = indicatorOffset)
                        .width(itemWidthDp)
                        .height(52.dp)
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                        .clip(indicatorShape)
                        .background(accent.copy(alpha = 0.10f))
                        .border(0.5.dp, accent.copy(alpha = 0.14f), indicatorShape)
                )
            }
            // Each item has weight 1f, so slots are equal widths that line up with itemWidthDp,
            // apart from the dropped remainder pixels.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The order of items must match the indices that ZenrimexApp passes as
                // selectedIndex.
                items.forEachIndexed { index, item ->
                    val selected = index == selectedIndex
                    // The click passes the item back, not its index, so ZenrimexApp navigates by
                    // the item's name.
                    SciFiBottomBarItem(
                        item = item,
                        selected = selected,
                        onClick = { onItemClick(item) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws one tab as a centred icon. The tint animates with selection, and the icon shrinks while
 * pressed instead of showing a ripple.
 */
@Composable
private fun SciFiBottomBarItem(
    item: ZenrimexView,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tint fades between tertiary and onSurfaceVariant over 200 ms when selection changes.
    val cs = MaterialTheme.colorScheme
    val iconTint by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) cs.tertiary else cs.onSurfaceVariant,
        animationSpec = androidx.compose.animation.core.tween(200),
        label = "navIconTint"
    )
    // Remembered so the same source feeds both the clickable and the pressed-state collection
    // below.
    val interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // True only while a press is held on this item.
    val isPressed by interactionSource.collectIsPressedAsState()
    // A very stiff, under-damped spring shrinks the item to 0.88 almost instantly on press and
    // bounces back to 1 on release.
    val itemScale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isPressed) 0.88f else 1f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.5f,
            stiffness = 10000f
        ),
        label = "navPressScale"
    )
    // The scale is applied in the graphics layer, so it changes only drawing, not layout.
    // indication = null removes the ripple, which leaves the scale as the only press feedback.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .graphicsLayer { scaleX = itemScale; scaleY = itemScale }
            .clip(RoundedCornerShape(18.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description comes from the item's title resource, so the tab is labelled for
        // accessibility even though no text is shown.
        Icon(
            painter = painterResource(id = item.icon),
            contentDescription = stringResource(id = item.title),
            tint = iconTint,
            modifier = Modifier.size(22.dp)
        )
    }
}
