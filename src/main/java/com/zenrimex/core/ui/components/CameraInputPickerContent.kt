/*
 * Lays out a dialog body for sending camera inputs: a title row with a close button, then two rows
 * of equal-width buttons. Tapping the close icon calls only onDialogDismiss, so closing the dialog
 * is left to the caller. Some buttons pass onInput to a handler factory and run the handler it
 * returns. The other buttons call onInput directly with a pair of CameraInput values. The
 * composable keeps no state of its own.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.devices.CameraInput
import com.zenrimex.devices.Input

@Composable
fun CameraInputPickerContent(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit
) {
    // The two paddings stack, giving 12dp on the left and right and 6dp on the top and bottom
    // around all rows.
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(vertical = 6.dp)
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(id = R.string.camera_uvc))
            // A weighted Spacer takes all the width left after the text and the icon, which pushes
            // the close button to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = {
                onDialogDismiss()
            }) {
                dismissIcon()
            }
        }

        // Each of the three buttons has weight 1f, so they split the row into equal thirds.
        Row(verticalAlignment = Alignment.Top) {
            // zoomInClick is called with onInput when clicked, and the handler it returns runs
            // at once.
            Button(
                onClick = {
                    zoomInClick(onInput)()
                },
                modifier = Modifier.weight(1f)
            ) {
                zoomInLabel()
            }
            Button(
                onClick = {
                    zoomOutClick(onInput)()
                },
                modifier = Modifier.weight(1f)
            ) {
                zoomOutLabel()
            }
            Button(
                onClick = {
                    micMuteClick(onInput)()
                },
                modifier = Modifier.weight(1f)
            ) {
                micMuteLabel()
            }
        }
        // This row holds four buttons of weight 1f each, so each takes a quarter of the width and
        // is narrower than the buttons above.
        Row(verticalAlignment = Alignment.Top) {


            Button(
                onClick = {
                    panUpClick(onInput)()
                },
                modifier = Modifier.weight(1f)
            ) {
                panUpLabel()
            }

            // The pair shares its first two values and differs only in the third: (0, 1, -1)
            // first, then (0, 1, 0).
            Button(
                onClick = {
                    onInput(
                        CameraInput(0, 1, -1),
                        CameraInput(0, 1, 0)
                    )
                },
                modifier = Modifier.weight(1f)
            ) {
                panDownLabel()
            }
            // Pan left and pan right differ only in the sign of the first input's third value, 1
            // versus -1, and both send (0, 0, 0) second.
            Button(
                onClick = {
                    onInput(
                        CameraInput(0, 0, 1),
                        CameraInput(0, 0, 0)
                    )
                },
                modifier = Modifier.weight(1f)
            ) {
                panLeftLabel()
            }
            Button(
                onClick = {
                    onInput(
                        CameraInput(0, 0, -1),
                        CameraInput(0, 0, 0)
                    )
                },
                modifier = Modifier.weight(1f)
            ) {
                panRightLabel()
            }
        }
    }
}

// The picker's icons and click handlers, by the names the content uses: the shared composables
// of ComposableSingletonsMComponentKt and the CameraInputPicker*Action handlers.
private val dismissIcon = ComposableSingletonsMComponentKt.closeIconContent5
/**
 * Each label is a shared composable, called inside its button's content lambda, so changing a
 * reference here changes only that button's content.
 */
private val zoomInLabel = ComposableSingletonsMComponentKt.zoomInPainterContent
private val zoomOutLabel = ComposableSingletonsMComponentKt.zoomOutPainterContent
private val micMuteLabel = ComposableSingletonsMComponentKt.micMutePainterContent
private val panUpLabel = ComposableSingletonsMComponentKt.panUpIconContent
private val panDownLabel = ComposableSingletonsMComponentKt.panDownIconContent
private val panLeftLabel = ComposableSingletonsMComponentKt.panLeftIconContent
private val panRightLabel = ComposableSingletonsMComponentKt.panRightIconContent
/**
 * Each factory must accept the (Input, Input) callback and return a no-argument function, because
 * the click lambdas call the result immediately.
 */
private val zoomInClick = ::CameraInputPickerFirstCameraAction
private val zoomOutClick = ::CameraInputPickerSecondCameraAction
/**
 * The mute button's handler comes from CameraInputPickerEmptyAction, which has the same factory
 * shape as the zoom and pan-up handlers.
 */
private val micMuteClick = ::CameraInputPickerEmptyAction
private val panUpClick = ::CameraInputPickerThirdCameraAction
