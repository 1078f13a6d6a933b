/*
 * Draws a dialog body of media and web-browser keys and turns each button press into a pair of
 * inputs handed to the caller's onInput callback. The composable lays out a title row with a close
 * button, two rows of multimedia buttons, a divider, and two rows of web buttons. Every onClick
 * comes from a private file-level factory applied to onInput, so the layout code holds no key
 * values itself. The dialog keeps no state, and dismissal is left to onDialogDismiss.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.devices.ConsumerDeviceInput
import com.zenrimex.devices.EmptyInput
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.Input

/**
 * Stateless: each button calls onInput once per click with a primary and a secondary Input, and
 * the close button calls onDialogDismiss. Showing or hiding the dialog is the caller's job.
 */
@Composable
fun MediaBrowserInputPickerDialogContent(
    onDialogDismiss: () -> Unit,
    onInput: (primary: Input, secondary: Input) -> Unit,
) {
    // Horizontal padding is 12dp and vertical padding 6dp, applied as two chained modifiers.
    Column(
        modifier = Modifier.padding(horizontal = 12.dp).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = R.string.media_web_browser)
            )

            // The weighted spacer takes the row's free width, which pushes the close button to the
            // right edge after the title.
            Spacer(modifier = Modifier.weight(1f))

            // onDismissClick returns onDialogDismiss unchanged, so the close button invokes the
            // caller's callback directly.
            IconButton(onClick = onDismissClick(onDialogDismiss)) {
                DialogIcon()
            }
        }


        Text(
            text = stringResource(id = R.string.multimedia),
            style = MaterialTheme.typography.titleSmall
        )

        // Each button here has weight 1f, so the four buttons share the row width equally. The
        // same holds in the rows below, and the last web row of three gives each button a third.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = volumeOffAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                VolumeOffLabel()
            }

            Button(
                onClick = volumeUpAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                VolumeUpLabel()
            }

            Button(
                onClick = volumeDownAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                VolumeDownLabel()
            }

            Button(
                onClick = micOffAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                MicOffLabel()
            }
        }


        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = playPauseAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                PlayPauseLabel()
            }

            Button(
                onClick = stopPlayAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                StopPlayLabel()
            }

            Button(
                onClick = previousTrackAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                PreviousTrackLabel()
            }

            Button(
                onClick = nextTrackAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                NextTrackLabel()
            }
        }


        // Separates the multimedia section above from the web section below.
        Divider()

        Text(
            text = stringResource(id = R.string.web_browser),
            style = MaterialTheme.typography.titleSmall
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = webSearchAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebSearchLabel()
            }

            Button(
                onClick = webHomeAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebHomeLabel()
            }

            Button(
                onClick = webFavoriteAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebFavoriteLabel()
            }

            Button(
                onClick = webRefreshAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebRefreshLabel()
            }
        }


        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = webStopAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebStopLabel()
            }

            Button(
                onClick = webForwardAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebForwardLabel()
            }

            Button(
                onClick = webBackAction(onInput),
                modifier = Modifier.weight(1f)
            ) {
                WebBackLabel()
            }
        }
    }
}

// The dialog's icons and click handlers, by the names the content uses: the shared composables of
// ComposableSingletonsMComponentKt, the Web*KeyClick handlers (row 4 and 5 are
// the web rows), and the multimedia keys of ZenrimexConsumerDevice (value0 bits) with the helper
// device's mic mute (8).
private fun onDismissClick(onDialogDismiss: () -> Unit): () -> Unit = onDialogDismiss
/**
 * Each label val is a composable lambda invoked inside a button or icon button body, so that
 * content is all the button shows.
 */
private val DialogIcon = ComposableSingletonsMComponentKt.closeIconContent6
private val VolumeOffLabel = ComposableSingletonsMComponentKt.volumeOffPainterContent
private val VolumeUpLabel = ComposableSingletonsMComponentKt.volumeUpPainterContent
private val VolumeDownLabel = ComposableSingletonsMComponentKt.volumeDownPainterContent
private val MicOffLabel = ComposableSingletonsMComponentKt.micOffPainterContent
private val PlayPauseLabel = ComposableSingletonsMComponentKt.playPausePainterContent
private val StopPlayLabel = ComposableSingletonsMComponentKt.stopPlayPainterContent
private val PreviousTrackLabel = ComposableSingletonsMComponentKt.previousTrackPainterContent
private val NextTrackLabel = ComposableSingletonsMComponentKt.nextTrackPainterContent
private val WebSearchLabel = ComposableSingletonsMComponentKt.searchPainterContent
private val WebHomeLabel = ComposableSingletonsMComponentKt.homePainterContent
private val WebFavoriteLabel = ComposableSingletonsMComponentKt.favoritePainterContent
private val WebRefreshLabel = ComposableSingletonsMComponentKt.refreshPainterContent
private val WebStopLabel = ComposableSingletonsMComponentKt.stopPainterContent
private val WebForwardLabel = ComposableSingletonsMComponentKt.forwardPainterContent
private val WebBackLabel = ComposableSingletonsMComponentKt.backPainterContent

/**
 * Curried: the first call fixes the two values, and the second call takes onInput and yields the
 * click handler. A press on volume up, for example, calls onInput(ConsumerDeviceInput(2, 0),
 * ConsumerDeviceInput(0, 0)). The secondary input from this factory always has both values zero.
 */
private fun consumerKey(value0: Int, value1: Int): ((Input, Input) -> Unit) -> () -> Unit =
    { onInput -> { onInput(ConsumerDeviceInput(value0, value1), ConsumerDeviceInput(0, 0)) } }

/**
 * Each multimedia key uses a distinct power of two in value0, from 1 to 64, with value1 at 0, so
 * no two of these buttons send the same primary input.
 */
private val volumeOffAction = consumerKey(1, 0)
private val volumeUpAction = consumerKey(2, 0)
private val volumeDownAction = consumerKey(4, 0)
/**
 * Unlike consumerKey, this puts EmptyInput in the primary slot and carries the key in the
 * secondary slot as HelperDeviceInput(8).
 */
private val micOffAction: ((Input, Input) -> Unit) -> () -> Unit =
    { onInput -> { onInput(EmptyInput(), HelperDeviceInput(8)) } }
private val playPauseAction = consumerKey(8, 0)
private val stopPlayAction = consumerKey(16, 0)
private val previousTrackAction = consumerKey(32, 0)
private val nextTrackAction = consumerKey(64, 0)
/**
 * Search and home leave value0 at 0 and set 2 and 4 in value1, so they do not collide with the
 * multimedia keys above.
 */
private val webSearchAction = consumerKey(0, 2)
private val webHomeAction = consumerKey(0, 4)
/**
 * These references are called with onInput and their results are used as onClick, the same shape
 * as the consumerKey factories. The inputs they send are set inside those functions, not in this
 * file.
 */
private val webFavoriteAction = ::WebFavoriteKeyClick
private val webRefreshAction = ::WebRefreshKeyClick
private val webStopAction = ::WebStopKeyClick
private val webForwardAction = ::WebForwardKeyClick
private val webBackAction = ::WebBackKeyClick
