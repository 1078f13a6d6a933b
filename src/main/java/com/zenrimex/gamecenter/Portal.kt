/*
 * Builds the game-center portal UI in Jetpack Compose: a lazy list of game cards, a panel for an
 * empty list, and a disconnected panel with a connect button. GameCenterPortalScreen asks its view
 * model to load the games when it enters composition, and takes the effect's dispose result from
 * GameCenterPortalDispose. Each list slot is handed to GameConsoleItemContent with the whole list,
 * the context, the pick callback and the view model. GameConsoleRow draws one tappable card with a
 * gradient, a glossy overlay and a glowing logo from GameConsoleLogo. Both status panels build
 * their square icon tiles with GameElementTile.
 */
package com.zenrimex.gamecenter

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.techGlassPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.utilities.MBitmapUtils

/**
 * Entry composable. The default viewModel() is scoped to the current ViewModelStoreOwner, so
 * compositions under the same owner share one instance and its list. lifecycleOwner is used only
 * as the effect key, and context goes both to the loading call and to every slot's content.
 * onPlatformPicked is never called here. It is passed on together with the view model, so whatever
 * calls it can receive that same view model back.
 */
@Composable
fun GameCenterPortalScreen(
    viewModel: GameCenterPortalViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    context: Context = LocalContext.current,
    onPlatformPicked: (GameInfo, GameCenterPortalViewModel) -> Unit
) {
    // The effect runs after the first composition is applied, so the first frame shows the list as
    // it is then, which is possibly the empty panel. The effect is keyed on lifecycleOwner: a new
    // owner disposes the old effect and loads again, while recompositions with the same owner do
    // neither. The block ends with GameCenterPortalDispose(viewModel), so that call's return value
    // is what the effect hands back as its dispose result.
    DisposableEffect(lifecycleOwner) {
        // Loading starts inside the effect rather than in the body, so it is not repeated on every
        // recomposition.
        viewModel.getAllGamesInfo(context)

        // Clears the list, so coming back to the screen does not add the games again.
        GameCenterPortalDispose(viewModel)
    }

    rememberSciFiPanelBrushes()

    Box(modifier = Modifier.fillMaxSize()) {
        // The outer padding insets the whole list. contentPadding only adds 16dp after the last
        // item, so the final card can scroll clear of the bottom edge. spacedBy puts 10dp between
        // items only, not before the first item or after the last.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With no games, the list holds one item, the empty panel, so that panel gets the same
            // padding as the cards.
            if (viewModel.gamesInfoList.isEmpty()) {
                item {
                    GameCenterEmptyView()
                }
            } else {
                // Keys are each entry's name, and they must be unique within the list because
                // LazyColumn rejects a repeated key. Keys also let a slot keep its remembered
                // state when entries move. The entry itself is ignored, so the index is the only
                // link between this slot and its GameInfo. A fresh GameConsoleItemContent is built
                // every time the slot composes, and its Content gets this LazyItemScope.
                itemsIndexed(viewModel.gamesInfoList, key = { _, item -> item.name }) { index, _ ->
                    GameConsoleItemContent(viewModel.gamesInfoList, context, onPlatformPicked, viewModel)
                        .Content(this, index)
                }
            }
        }
    }
}

/**
 * Panel for an empty game list. The two tiles share the row by equal weight with one 12dp gap, so
 * each square side is (width − 12dp) / 2. For a 300dp content width, that gives 144dp.
 */
@Composable
internal fun GameCenterEmptyView() {
    val brushes = rememberSciFiPanelBrushes()
    // The tiles below read these accents by position, so the list must hold at least two entries.
    val tileAccents = listOf(Color(0xFF00E5FF), Color(0xFFFFC857))
    SciFiPanel(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        backgroundBrush = brushes.background,
        borderBrush = brushes.border,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .techGlassPanel(22.dp),
                contentAlignment = Alignment.Center
            ) {
                // The badge is tinted with the theme primary color. The tiles below pass
                // Color.Unspecified so their drawables keep their own colors.
                Icon(
                    painter = painterResource(id = R.drawable.gamepad),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.game_console_empty_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = stringResource(R.string.game_console_empty_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                GameElementTile(accent = tileAccents[0], modifier = Modifier.weight(1f)) {
                    Icon(
                        painter = painterResource(id = R.drawable.joystick),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.Unspecified
                    )
                }
                GameElementTile(accent = tileAccents[1], modifier = Modifier.weight(1f)) {
                    Icon(
                        painter = painterResource(id = R.drawable.steering_wheel),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.Unspecified
                    )
                }
            }
        }
    }
}

/**
 * Centered panel that asks for a connection. The outer Box fills the available space and centers
 * the panel both ways. onConnect is called on each button tap, with no other handling here. The
 * three tiles split the row by equal weight with two 12dp gaps, so each square side is (width −
 * 24dp) / 3, for example 92dp for a 300dp content width.
 */
@Composable
fun GameCenterDisconnectedView(onConnect: () -> Unit) {
    val brushes = rememberSciFiPanelBrushes()
    // One accent per tile below, read as indices 0, 1 and 2.
    val tileAccents = listOf(Color(0xFF00E5FF), Color(0xFFFFC857), Color(0xFF9C4DFF))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        SciFiPanel(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            backgroundBrush = brushes.background,
            borderBrush = brushes.border,
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .techGlassPanel(22.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.cable),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Text(
                    text = stringResource(R.string.connect_to_pc),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    GameElementTile(accent = tileAccents[0], modifier = Modifier.weight(1f)) {
                        Icon(
                            painter = painterResource(id = R.drawable.joystick),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = Color.Unspecified
                        )
                    }
                    GameElementTile(accent = tileAccents[1], modifier = Modifier.weight(1f)) {
                        Icon(
                            painter = painterResource(id = R.drawable.steering_wheel),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = Color.Unspecified
                        )
                    }
                    GameElementTile(accent = tileAccents[2], modifier = Modifier.weight(1f)) {
                        Icon(
                            painter = painterResource(id = R.drawable.gun),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = Color.Unspecified
                        )
                    }
                }

                // RoundedCornerShape(50) is 50 percent of the shorter side, which gives a pill
                // shape. The icon and label sit side by side in the button's row content with no
                // spacer between them.
                FilledTonalButton(
                    shape = RoundedCornerShape(50),
                    onClick = onConnect,
                    content = {
                        Icon(
                            imageVector = Icons.Filled.Cable,
                            contentDescription = null
                        )

                        Text(text = stringResource(R.string.connect))
                    }
                )
            }
        }
    }
}

/**
 * Square glass tile. aspectRatio(1f) takes the height from the width that the caller's weight
 * gives, so the tiles in one row come out as equal squares. The icon is drawn first and centered.
 * The 30×4dp accent bar is drawn after it, 10dp above the bottom edge, so the bar stays on top if
 * a large icon reaches that far.
 */
@Composable
private fun GameElementTile(
    modifier: Modifier = Modifier,
    accent: Color,
    icon: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .techGlassPanel(18.dp),
        contentAlignment = Alignment.Center
    ) {
        icon()
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 10.dp)
                .size(width = 30.dp, height = 4.dp)
                .background(accent, shape = RoundedCornerShape(50))
        )
    }
}

/**
 * One game card. A tap anywhere on the card and a tap on its Play button both call the same
 * onClick. index only selects the background gradient, and the title and logo come from info's
 * displayName and logoUrl values.
 */
@Composable
internal fun GameConsoleRow(index: Int, info: GameInfo, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // A palette of 25 diagonal gradients, each with three stops at alpha 0.55, 0.85 and 0.65 so
    // what lies behind shows through. Every gradient ends at (1200, 1200) pixels whatever the
    // card's size, so a smaller card shows only the part that falls inside it. Because remember
    // has no key, this list is built once per row instance.
    val background = remember {
        listOf(
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF3B5BDB).copy(alpha = 0.55f),
                    Color(0xFF9C4DFF).copy(alpha = 0.85f),
                    Color(0xFF1F88FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF00A6FB).copy(alpha = 0.55f),
                    Color(0xFF22C1C3).copy(alpha = 0.85f),
                    Color(0xFF00D4FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF5E7E).copy(alpha = 0.55f),
                    Color(0xFFFF2D95).copy(alpha = 0.85f),
                    Color(0xFFB5179E).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF5C7CFA).copy(alpha = 0.55f),
                    Color(0xFF4DABF7).copy(alpha = 0.85f),
                    Color(0xFF339AF0).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFFB347).copy(alpha = 0.55f),
                    Color(0xFFFF7B00).copy(alpha = 0.85f),
                    Color(0xFFFFD166).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF00E5A8).copy(alpha = 0.55f),
                    Color(0xFF2CE4C5).copy(alpha = 0.85f),
                    Color(0xFF00C2FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF6B6B).copy(alpha = 0.55f),
                    Color(0xFFFFC857).copy(alpha = 0.85f),
                    Color(0xFFFF8A00).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF8E2DE2).copy(alpha = 0.55f),
                    Color(0xFF4A00E0).copy(alpha = 0.85f),
                    Color(0xFF00C6FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF00F5D4).copy(alpha = 0.55f),
                    Color(0xFF00BBF9).copy(alpha = 0.85f),
                    Color(0xFF3A86FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF9A8B).copy(alpha = 0.55f),
                    Color(0xFFFF6A88).copy(alpha = 0.85f),
                    Color(0xFFFF99AC).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF6A11CB).copy(alpha = 0.55f),
                    Color(0xFF2575FC).copy(alpha = 0.85f),
                    Color(0xFF00C6FB).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF512F).copy(alpha = 0.55f),
                    Color(0xFFF09819).copy(alpha = 0.85f),
                    Color(0xFFFFC371).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF11998E).copy(alpha = 0.55f),
                    Color(0xFF38EF7D).copy(alpha = 0.85f),
                    Color(0xFFB5FFFC).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFC466B).copy(alpha = 0.55f),
                    Color(0xFF3F5EFB).copy(alpha = 0.85f),
                    Color(0xFF6A11CB).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF36D1DC).copy(alpha = 0.55f),
                    Color(0xFF5B86E5).copy(alpha = 0.85f),
                    Color(0xFFB2FEFA).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF4E50).copy(alpha = 0.55f),
                    Color(0xFFF9D423).copy(alpha = 0.85f),
                    Color(0xFFFFC371).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF7F00FF).copy(alpha = 0.55f),
                    Color(0xFFE100FF).copy(alpha = 0.85f),
                    Color(0xFFB721FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF00DBDE).copy(alpha = 0.55f),
                    Color(0xFFFC00FF).copy(alpha = 0.85f),
                    Color(0xFF00C3FF).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF56CCF2).copy(alpha = 0.55f),
                    Color(0xFF2F80ED).copy(alpha = 0.85f),
                    Color(0xFF00B4D8).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFFAFBD).copy(alpha = 0.55f),
                    Color(0xFFFFC3A0).copy(alpha = 0.85f),
                    Color(0xFFFFE5B4).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF43CEA2).copy(alpha = 0.55f),
                    Color(0xFF185A9D).copy(alpha = 0.85f),
                    Color(0xFF2AF598).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF9966).copy(alpha = 0.55f),
                    Color(0xFFFF5E62).copy(alpha = 0.85f),
                    Color(0xFFFFB347).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF00B09B).copy(alpha = 0.55f),
                    Color(0xFF96C93D).copy(alpha = 0.85f),
                    Color(0xFF7ED957).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFC5C7D).copy(alpha = 0.55f),
                    Color(0xFF6A82FB).copy(alpha = 0.85f),
                    Color(0xFFB06AB3).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            ),
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF30CFD0).copy(alpha = 0.55f),
                    Color(0xFF330867).copy(alpha = 0.85f),
                    Color(0xFF5EFCE8).copy(alpha = 0.65f)
                ),
                start = Offset.Zero,
                end = Offset(1200f, 1200f)
            )
        )
    }
    // Palette order is shuffled once and kept for the lifetime of the row
    val shuffled = remember { background.shuffled() }
    // The brush is picked by index modulo the palette size. With 25 gradients, index 27 gives 27 %
    // 25 = 2, the third shuffled entry, so indices 2 and 27 would get the same entry from one
    // shuffled list. Each row shuffles its own copy, so two rows can land on the same gradient
    // even with indices below 25. A row that leaves composition and comes back shuffles again, so
    // its color can change.
    val brush = remember(index, shuffled) {
        shuffled[index % shuffled.size]
    }
    val cornerRadius = 24.dp
    val shape = RoundedCornerShape(cornerRadius)
    // drawWithCache builds the highlight brush once per size and reuses it across frames. In the
    // chain below, this sits after clip and background and before padding, so it covers the whole
    // rounded card, padding included.
    val ornament = Modifier
        .drawWithCache {
            val radius = cornerRadius.toPx()
            // The highlight fades from 30% white at the top-left to transparent at the
            // bottom-right. Its end point is the current size, so it spans the card at any
            // dimensions.
            val highlight = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.30f),
                    Color.White.copy(alpha = 0.08f),
                    Color.Transparent
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            )
            val outline = Color.White.copy(alpha = 0.22f)
            // drawContent runs first and draws everything after this modifier, including the text,
            // logo, button and ripple. So the highlight and outline are laid on top of them, not
            // under them.
            onDrawWithContent {
                drawContent()
                drawRoundRect(
                    brush = highlight,
                    cornerRadius = CornerRadius(radius, radius),
                    blendMode = BlendMode.SrcOver
                )
                // The 1dp stroke is centered on the card edge, so its outer half falls outside the
                // earlier clip and only about half a dp shows.
                drawRoundRect(
                    color = outline,
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

    // The order of this chain matters. clip comes first so the background, the ornament and the
    // bounded ripple all keep the rounded corners. padding comes last so it insets only the
    // children, not the tap area or the decorations.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(brush)
            .then(ornament)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true),
                onClick = onClick
            )
            .padding(horizontal = 20.dp, vertical = 20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The card's height comes from the taller of the title column and the 128dp logo box. The
        // Play button is overlaid at the Box's bottom-left rather than stacked below.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the title the width left over after the fixed 128dp logo, so a long
            // name wraps instead of pushing the logo off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = info.displayName.value,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            GameConsoleLogo(logoPath = info.logoUrl.value, contentDescription = info.displayName.value)
        }
        // The button sits in the bottom-left corner inside the padding, in the space under the
        // title, and it repeats the card's onClick.
        FilledTonalButton(
            modifier = Modifier.align(Alignment.BottomStart),
            shape = RoundedCornerShape(50),
            onClick = onClick,
            content = {
                Icon(
                    imageVector = Icons.Outlined.PlayCircle,
                    contentDescription = null
                )

                Text(text = stringResource(R.string.play))
            }
        )
    }
}

/**
 * Shows the logo in a 128dp box with a glow. A blurred copy at 45% alpha is drawn first, and the
 * sharp copy is drawn on top, both filling the box. A non-empty path is decoded through
 * MBitmapUtils with 160 and 160 as its size arguments, and if that returns null the box stays
 * blank. An empty path falls back to the bundled game drawable. Only the sharp copy carries the
 * content description, so accessibility reads the logo once.
 */
@Composable
private fun GameConsoleLogo(logoPath: String, contentDescription: String) {
    // The blur radius is 14dp converted to pixels, for example 38.5px at a density of 2.75.
    // remember(blur) rebuilds the effect only when that value changes.
    val blur = with(LocalDensity.current) { 14.dp.toPx() }
    val blurEffect = remember(blur) {
        // TileMode.Decal treats pixels beyond the image bounds as transparent, so the blur fades
        // out at the edges instead of smearing the edge colors.
        BlurEffect(radiusX = blur, radiusY = blur, edgeTreatment = TileMode.Decal)
    }
    Box(
        modifier = Modifier.size(128.dp),
        contentAlignment = Alignment.Center
    ) {
        val shadowModifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                renderEffect = blurEffect
                alpha = 0.45f
            }
        val sharpModifier = Modifier.fillMaxSize()

        if (logoPath.isNotEmpty()) {
            // Both images below share this one decoded bitmap.
            val bitmap = MBitmapUtils.decodeSampledBitmapFromFd(logoPath, 160, 160)
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = shadowModifier,
                    contentScale = ContentScale.Fit
                )
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = contentDescription,
                    modifier = sharpModifier,
                    contentScale = ContentScale.Fit
                )
            }
        } else {
            // The shadow icon uses Icon's default tint, the current content color, while the sharp
            // one uses onSurfaceVariant, so the glow and the icon can differ in color.
            Icon(
                painter = painterResource(id = R.drawable.game),
                contentDescription = null,
                modifier = shadowModifier
            )
            Icon(
                painter = painterResource(id = R.drawable.game),
                contentDescription = contentDescription,
                modifier = sharpModifier,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}


/**
 * Design-time preview. The view model is constructed directly and passed in, so the default
 * viewModel() lookup is not used. The pick callback is empty, so choosing a card here does
 * nothing.
 */
@Preview
@Composable
fun DefaultPreview() {
    val model = GameCenterPortalViewModel()

    PCRemoteAndroidPreviewTheme(false) {
        // A surface container using the 'background' color from the theme
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            GameCenterPortalScreen(
                viewModel = model
            ) { _, _ ->

            }
        }
    }
}
