/*
 * Holds seven composable lambdas that are each built once, when this object is first loaded, and
 * then reused as slot content by the joystick screens. Each one is made by
 * composableLambdaInstance with a fixed group key and a tracking flag of false. It is then cast to
 * Function2<Composer, Int, Unit>, which is why the unchecked-cast warning is suppressed. None of
 * the blocks reads state from outside itself, so every caller gets the same instance.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R

// Cached composable lambdas used by the joystick UI.
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsMCJoyStickKt {
    /**
     * The first argument is the group key for this lambda. It must stay unique within this object.
     */
    internal val closeIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            318191067,
            false,
            @Composable {
                // The content description comes from a string resource, so screen readers announce
                // the button in the device language.
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
            },
        ) as Function2<Composer, Int, Unit>

    // Preview content: a small joystick with no-op callbacks.
    internal val joyStickBuildViewPreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2108676510,
            false,
            @Composable {
                // A new MCJoyStick is built each time this block runs, with both mWidth and
                // mHeight set to 0.1f.
                val stick = MCJoyStick()
                stick.mWidth = 0.1f
                stick.mHeight = 0.1f
                // remember keeps the same empty callback instances across recompositions, so
                // MCJoyStickBuildView always gets identical no-op handlers.
                MCJoyStickBuildView(mcJoyStick = stick, onClickClose = remember { {} }, onClickRemove = remember { {} })
            },
        ) as Function2<Composer, Int, Unit>

    internal val buttonText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1247001245,
            false,
            @Composable {
                Text(stringResource(R.string.button))
            },
        ) as Function2<Composer, Int, Unit>

    internal val gamepadIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1932815732,
            false,
            @Composable {
                // A null content description marks this icon as decorative, so accessibility
                // services skip it. This differs from the close and edit icons.
                Icon(
                    painterResource(R.drawable.gamepad),
                    null,
                    modifier = Modifier.size(18.dp),
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val axisText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -359557786,
            false,
            @Composable {
                Text(stringResource(R.string.axis))
            },
        ) as Function2<Composer, Int, Unit>

    internal val keyboardIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            899729195,
            false,
            @Composable {
                // This icon is drawn at 18.dp, the same size as the gamepad icon.
                Icon(
                    painterResource(R.drawable.ic_keyboard_white_36px),
                    null,
                    modifier = Modifier.size(18.dp),
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val editIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            603784846,
            false,
            @Composable {
                // Like the close icon, it has a localized content description.
                Icon(imageVector = Icons.Default.Edit, contentDescription = stringResource(R.string.edit))
            },
        ) as Function2<Composer, Int, Unit>
}
