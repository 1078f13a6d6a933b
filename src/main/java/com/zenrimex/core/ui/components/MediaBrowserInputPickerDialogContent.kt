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
 * Dialog with a title row holding a close button, a multimedia section of two four-button rows and
 * a web-browser section of a four-button and a three-button row. Each button's click handler is
 * built by passing onInput to its own factory.
 */
@Composable
fun MediaBrowserInputPickerDialogContent(
    onDialogDismiss: () -> Unit,
    onInput: (primary: Input, secondary: Input) -> Unit,
) {
    // Chained padding gives 12dp on the left and right, then 6dp on the top and bottom inside
    // that.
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

            // The weighted spacer takes all the spare width, which pushes the close button to the
            // right edge of the title row.
            Spacer(modifier = Modifier.weight(1f))

            // onDismissClick runs during composition, and the lambda it returns becomes the click
            // handler, so it is called again on every recomposition.
            IconButton(onClick = onDismissClick(onDialogDismiss)) {
                DialogIcon()
            }
        }


        Text(
            text = stringResource(id = R.string.multimedia),
            style = MaterialTheme.typography.titleSmall
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row evenly, so each of the four buttons takes a quarter of
            // the width.
            Button(
                onClick = onInputAction1(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label1()
            }

            Button(
                onClick = onInputAction2(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label2()
            }

            Button(
                onClick = onInputAction3(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label3()
            }

            Button(
                onClick = onInputAction4(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label4()
            }
        }


        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onInputAction5(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label5()
            }

            Button(
                onClick = onInputAction6(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label6()
            }

            Button(
                onClick = onInputAction7(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label7()
            }

            Button(
                onClick = onInputAction8(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label8()
            }
        }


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
                onClick = onInputActionWeb1(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb1()
            }

            Button(
                onClick = onInputActionWeb2(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb2()
            }

            Button(
                onClick = onInputActionWeb3(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb3()
            }

            Button(
                onClick = onInputActionWeb4(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb4()
            }
        }


        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With only three weighted buttons, each takes a third of the width, so these come out
            // wider than the buttons in the row above. Adding or removing a button resizes its
            // neighbours.
            Button(
                onClick = onInputActionWeb5(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb5()
            }

            Button(
                onClick = onInputActionWeb6(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb6()
            }

            Button(
                onClick = onInputActionWeb7(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb7()
            }
        }
    }
}

// The dialog's icons and click handlers, by the names the content uses: the shared composables of
// ComposableSingletonsMComponentKt, the Web*KeyClick handlers (row 4 and 5 are
// the web rows), and the multimedia keys of ZenrimexConsumerDevice (value0 bits) with the helper
// device's mic mute (8).
private fun onDismissClick(onDialogDismiss: () -> Unit): () -> Unit = onDialogDismiss
private val DialogIcon = ComposableSingletonsMComponentKt.closeIconContent6
private val Label1 = ComposableSingletonsMComponentKt.volumeOffPainterContent
private val Label2 = ComposableSingletonsMComponentKt.volumeUpPainterContent
private val Label3 = ComposableSingletonsMComponentKt.volumeDownPainterContent
private val Label4 = ComposableSingletonsMComponentKt.micOffPainterContent
private val Label5 = ComposableSingletonsMComponentKt.playPausePainterContent
private val Label6 = ComposableSingletonsMComponentKt.stopPlayPainterContent
private val Label7 = ComposableSingletonsMComponentKt.previousTrackPainterContent
private val Label8 = ComposableSingletonsMComponentKt.nextTrackPainterContent
private val LabelWeb1 = ComposableSingletonsMComponentKt.searchPainterContent
private val LabelWeb2 = ComposableSingletonsMComponentKt.homePainterContent
private val LabelWeb3 = ComposableSingletonsMComponentKt.favoritePainterContent
private val LabelWeb4 = ComposableSingletonsMComponentKt.refreshPainterContent
private val LabelWeb5 = ComposableSingletonsMComponentKt.stopPainterContent
private val LabelWeb6 = ComposableSingletonsMComponentKt.forwardPainterContent
private val LabelWeb7 = ComposableSingletonsMComponentKt.backPainterContent

private fun consumerKey(value0: Int, value1: Int): ((Input, Input) -> Unit) -> () -> Unit =
    { onInput -> { onInput(ConsumerDeviceInput(value0, value1), ConsumerDeviceInput(0, 0)) } }

private val onInputAction1 = consumerKey(1, 0)
private val onInputAction2 = consumerKey(2, 0)
private val onInputAction3 = consumerKey(4, 0)
private val onInputAction4: ((Input, Input) -> Unit) -> () -> Unit =
    { onInput -> { onInput(EmptyInput(), HelperDeviceInput(8)) } }
private val onInputAction5 = consumerKey(8, 0)
private val onInputAction6 = consumerKey(16, 0)
private val onInputAction7 = consumerKey(32, 0)
private val onInputAction8 = consumerKey(64, 0)
private val onInputActionWeb1 = consumerKey(0, 2)
private val onInputActionWeb2 = consumerKey(0, 4)
private val onInputActionWeb3 = ::WebFavoriteKeyClick
private val onInputActionWeb4 = ::WebRefreshKeyClick
private val onInputActionWeb5 = ::WebStopKeyClick
private val onInputActionWeb6 = ::WebForwardKeyClick
private val onInputActionWeb7 = ::WebBackKeyClick
