package com.zenrimex.gamecenter

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.utilities.MBitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The ROMs of one game console, as cards in a grid. Tapping a card asks the host to start the
 * console's program with that ROM; onLaunchGameByIdReady receives the host's answer.
 */
@Composable
fun GameRomsScreen(
    gameInfo: GameInfo,
    gameListModel: GameCenterPortalViewModel,
    onBack: () -> Unit,
    onLaunchGameByIdReady: (Boolean) -> Unit
) {
    val context = LocalContext.current
    DisposableEffect(gameInfo, gameListModel) {
        gameListModel.onGameLaunchResult = onLaunchGameByIdReady
        gameListModel.getAllRomsOfGame(gameInfo)
        // Clears the ROM list, so opening another game does not append to this one.
        GameRomsScreenDispose(gameListModel)
    }
    BackHandler(onBack = onBack)

    val roms = gameListModel.romsInfoList
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val itemContent = GameRomsItemContent(roms) { romInfo ->
            playDefaultClickSound(context)
            gameListModel.viewModelScope.launch(Dispatchers.IO) {
                gameListModel.launchGame(gameInfo, romInfo)
            }
        }
        items(
            count = roms.size,
            key = GameRomsItemKey({ _, item -> (item as RomInfo).file }, roms),
            span = GameRomsItemSpan({ _, _ -> GridItemSpan(1) }, roms),
            contentType = GameRomsItemType(roms)
        ) { index ->
            itemContent.Content(this, index)
        }
    }
}

/**
 * A ROM's logo, or the game icon while it has none, above its name.
 */
@Composable
internal fun RomCard(romInfo: RomInfo, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentAlignment = Alignment.Center
            ) {
                val logoPath = romInfo.logoUrl.value
                val bitmap = remember(logoPath) {
                    if (logoPath.isEmpty()) null
                    else MBitmapUtils.decodeSampledBitmapFromFd(logoPath, 240, 240)
                }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = romInfo.name.value,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    ComposableSingletons.Portal.largeGameIcon()
                }
            }
            Text(
                text = romInfo.name.value,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
