/*
 * A Compose button that turns the start and end of a press into input events rather than acting on
 * clicks. Its pressed state is read from an interaction source; while held, a disposable effect
 * sends the down inputs and, on release, the up inputs. In picker mode the single down and up
 * inputs are stored in the hosting KeyboardActivity's bundle instead of being sent, and release
 * then calls that activity's finishResult.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.devices.Input

@Composable
fun InputButton(
    modifier: Modifier = Modifier,
    downInput: Input? = null,
    upInput: Input? = null,
    downInputs: List<Input>? = null,
    upInputs: List<Input>? = null,
    text: String? = null,
    icon: Int? = null,
    isPickerMode: Boolean = false
) {
    // Remembering the source keeps one instance across recompositions, so the button and the
    // pressed-state collector watch the same presses.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    val context = LocalContext.current

    if (isPressed) {
        // Entering the pressed state runs this effect once, however often the button recomposes
        // while held; leaving it disposes the effect, which sends the release inputs
        DisposableEffect(Unit) {
            MComponent.keyVibrate()
            if (downInput != null) {
                if (isPickerMode) {
                    (context.getActivity() as? KeyboardActivity)?.inputBundle?.putSerializable(
                        "downInput",
                        downInput
                    )
                } else {
                    MComponent.sendInput(downInput)
                }
            }
            // The list of down inputs is sent even in picker mode, after any single down input.
            downInputs?.let { MComponent.sendInput(it) }

            onDispose {
                if (upInput != null) {
                    if (isPickerMode) {
                        (context.getActivity() as? KeyboardActivity)?.let {
                            it.inputBundle?.putSerializable("upInput", upInput)
                            it.finishResult()
                        }
                    } else {
                        MComponent.sendInput(upInput)
                    }
                }
                upInputs?.let { MComponent.sendInput(it) }
            }
        }
    }
    // The click handler is empty because all input comes from the press state, not from completed
    // clicks.
    FilledTonalButton(
        onClick = { },
        modifier = modifier.padding(2.dp),
        contentPadding = PaddingValues(0.dp),
        interactionSource = interactionSource
    ) {
        // Icon and text are independent: either, both or neither may show, with the icon first.
        if (icon != null) {
            Icon(
                painter = painterResource(icon), contentDescription = "",
                modifier = Modifier.padding(6.dp)
            )
        }
        if (text != null) {
            Text(text = text, textAlign = TextAlign.Center)
        }
    }
}
