package com.zenrimex.gamecenter

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Game list of hosts without the newer game center: each game device the host reports, followed
 * by its games. The list is fetched on every resume and the connection is released on pause;
 * onLaunchResult receives true when the host reports the game as launched.
 */
@Composable
fun GameListView(
    viewModel: GameListViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    onLaunchResult: (Boolean) -> Unit
) {
    val context = LocalContext.current
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                Lifecycle.Event.ON_PAUSE -> viewModel.onPause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val entered = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered.value = true }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (viewModel.gameDeviceList.isEmpty()) {
            item(content = ComposableSingletons.Portal.emptyViewItem)
        }
        viewModel.gameDeviceList.forEachIndexed { deviceIndex, gameDevice ->
            item(key = "device$deviceIndex") {
                ListItem(
                    headlineContent = { Text(gameDevice.name) },
                    leadingContent = ComposableSingletons.Portal.largeGamepadIcon,
                    modifier = gameListEntranceModifier(deviceIndex, entered.value)
                )
            }
            val games = gameDevice.gameList
            val itemContent = GameListItemContent(
                games,
                context,
                viewModel,
                gameDevice,
                onLaunchResult,
                deviceIndex,
                entered
            )
            items(
                count = games.size,
                key = GameListItemKeyFunction({ index, _ -> "game$deviceIndex/$index" }, games),
                contentType = GameListContentTypeFunction(games)
            ) { index ->
                itemContent.invoke(this, index)
            }
        }
    }
}

/**
 * One game of a device; tapping anywhere on the row launches it.
 */
@Composable
internal fun GameItemRow(gameName: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    ListItem(
        headlineContent = {
            Text(text = gameName, style = MaterialTheme.typography.titleMedium)
        },
        leadingContent = ComposableSingletons.Portal.gameIcon,
        trailingContent = ComposableSingletons.Portal.playIcon,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
    )
}

/**
 * Fades a row in and lifts it into place; rows with a higher order start later.
 */
@Composable
internal fun gameListEntranceModifier(order: Int, entered: Boolean): Modifier {
    val animAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(400, delayMillis = order * 60, easing = FastOutSlowInEasing),
        label = "gameListAlpha$order",
    )
    val animOffset by animateDpAsState(
        targetValue = if (entered) 0.dp else 16.dp,
        animationSpec = tween(400, delayMillis = order * 60, easing = FastOutSlowInEasing),
        label = "gameListOffset$order",
    )
    val density = LocalDensity.current
    return Modifier.graphicsLayer {
        alpha = animAlpha
        translationY = with(density) { animOffset.toPx() }
    }
}
