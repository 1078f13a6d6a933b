/*
 * Holds a fixed set of composable lambdas that other UI code passes in as icon, label or button
 * content. The object builds each lambda once, and the lambdas keep no state of their own. Most
 * lambdas use a RowScope receiver, so they fit button-style content slots. The rest take no
 * receiver and fit plain composable slots. One lambda takes a nullable Bitmap. Every lambda that
 * calls stringResource, painterResource or MaterialTheme must run inside a composition, because
 * those calls read the current composition locals.
 */
package com.zenrimex.core.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R

/**
 * Kotlin initializes the object on first access and never reassigns its vals. Every read of a
 * field therefore returns the same lambda instance, so a parent that passes one as a content slot
 * hands over an unchanged reference on each recomposition.
 */
object ComposableSingletonsMComponentKt {
    /**
     * Picks the picture from the argument alone. A non-null bitmap is drawn as the image, and null
     * falls back to a generic image icon. Nothing is cached, so each recomposition with a new
     * Bitmap draws the new one.
     */
    internal val iconImageContent: @Composable (Bitmap?) -> Unit =
        { icon ->
            if (icon != null) {
                // fillMaxSize stretches the bitmap to whatever bounds the caller's container gives
                // it. The final size is therefore decided by the call site, not here.
                Image(
                    bitmap = icon.asImageBitmap(),
                    contentDescription = stringResource(R.string.icon),
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The fallback is fixed at 28dp and tinted with the theme's primary color.
                // MaterialTheme is read during composition, so the tint follows theme changes on
                // the next recomposition.
                Icon(
                    imageVector = Icons.Filled.Image,
                    contentDescription = stringResource(R.string.add),
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    /**
     * Lays out an icon, an 8dp gap and a text label in the caller's row. The icon's content
     * description and the visible label both come from R.string.remove, so screen readers and
     * sighted users get the same word.
     */
    internal val removeButtonContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = stringResource(R.string.remove),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(stringResource(R.string.remove))
        }
    /**
     * Takes no receiver, unlike the RowScope lambdas, so it can only be passed where a plain
     * composable lambda is expected. closeIconContent2 through closeIconContent8 below repeat this
     * body, so editing one leaves the others unchanged.
     */
    internal val closeIconContent: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    /**
     * Face-button letters are literal strings, not resources, so they stay the same in every
     * locale.
     */
    internal val buttonATextContent: @Composable RowScope.() -> Unit =
        {
            Text("A")
        }
    internal val buttonBTextContent: @Composable RowScope.() -> Unit =
        {
            Text("B")
        }
    internal val buttonXTextContent: @Composable RowScope.() -> Unit =
        {
            Text("X")
        }
    internal val buttonYTextContent: @Composable RowScope.() -> Unit =
        {
            Text("Y")
        }
    /**
     * Shoulder and trigger labels are also literals. Translation files do not affect them.
     */
    internal val buttonLBTextContent: @Composable RowScope.() -> Unit =
        {
            Text("LB")
        }
    internal val buttonRBTextContent: @Composable RowScope.() -> Unit =
        {
            Text("RB")
        }
    internal val buttonLTTextContent: @Composable RowScope.() -> Unit =
        {
            Text("LT")
        }
    internal val buttonRTTextContent: @Composable RowScope.() -> Unit =
        {
            Text("RT")
        }
    /**
     * Unlike the letter labels, the controller's named buttons are read from string resources at
     * composition time, so they follow the device locale.
     */
    internal val x360BackTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.x360_back))
        }
    internal val x360StartTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.x360_start))
        }
    internal val x360LeftStickTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.x360_left_stick))
        }
    internal val x360RightStickTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.x360_right_stick))
        }
    /**
     * The direction entries show only an arrow vector. The text exists only as the content
     * description for accessibility services, and the row shows no visible label.
     */
    internal val x360UpIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowUp,
                contentDescription = stringResource(R.string.x360_up)
            )
        }
    internal val x360DownIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = stringResource(R.string.x360_down)
            )
        }
    internal val x360LeftIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.x360_left)
            )
        }
    internal val x360RightIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowRight,
                contentDescription = stringResource(R.string.x360_right)
            )
        }
    /**
     * Home and the next entry are plain text labels from resources, in the same row layout as the
     * other named buttons.
     */
    internal val x360HomeTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.x360_home))
        }
    internal val x360GuidTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.x360_guid))
        }
    internal val closeIconContent2: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    internal val closeIconContent3: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    /**
     * Same text as axisTextContent2 further down. Both take no receiver, so neither fits a
     * RowScope slot.
     */
    internal val axisTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.axis))
        }
    /**
     * Confirm-button text for a row slot. buttonOkTextContent2 near the end has the same body as a
     * separate instance.
     */
    internal val buttonOkTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.button_ok))
        }
    internal val closeIconContent4: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    /**
     * The three mouse button labels are localized text with no icon.
     */
    internal val mouseLeftTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.mouse_left))
        }
    internal val mouseMiddleTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.mouse_middle))
        }
    internal val mouseRightTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.mouse_right))
        }
    internal val closeIconContent5: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    /**
     * painterResource loads the drawable by id during composition. Modifier.size(24.dp) sets the
     * drawn size regardless of the drawable's own dimensions, so the painter icons match the 24dp
     * Material vector icons.
     */
    internal val zoomInPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_zoom_in_white_36px),
                contentDescription = stringResource(R.string.zoom_in),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val zoomOutPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_zoom_out_white_36px),
                contentDescription = stringResource(R.string.zoom_out),
                modifier = Modifier.size(24.dp)
            )
        }
    /**
     * Uses the same drawable as micOffPainterContent but a different description resource. The two
     * look identical and differ only for accessibility.
     */
    internal val micMutePainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_mic_off_white_36px),
                contentDescription = stringResource(R.string.mic_mute),
                modifier = Modifier.size(24.dp)
            )
        }
    /**
     * The pan arrows reuse the vectors from the controller direction entries. Only the description
     * resource changes, and that alone lets a screen reader tell the two sets apart.
     */
    internal val panUpIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowUp,
                contentDescription = stringResource(R.string.pan_up)
            )
        }
    internal val panDownIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = stringResource(R.string.pan_down)
            )
        }
    internal val panLeftIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.pan_left)
            )
        }
    internal val panRightIconContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.KeyboardArrowRight,
                contentDescription = stringResource(R.string.pan_right)
            )
        }
    internal val closeIconContent6: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    /**
     * The three volume entries share one pattern: a resource drawable, a localized description and
     * a fixed 24dp size.
     */
    internal val volumeOffPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_volume_off_white_36px),
                contentDescription = stringResource(R.string.volume_off),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val volumeUpPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_volume_up_white_36px),
                contentDescription = stringResource(R.string.volume_up),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val volumeDownPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_volume_down_white_36px),
                contentDescription = stringResource(R.string.volume_down),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val micOffPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_mic_off_white_36px),
                contentDescription = stringResource(R.string.mic_off),
                modifier = Modifier.size(24.dp)
            )
        }
    /**
     * The play_pause drawable is scaled by the same 24dp modifier, so its source size does not
     * change its on-screen size.
     */
    internal val playPausePainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.play_pause),
                contentDescription = stringResource(R.string.play_pause),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val stopPlayPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_stop_white_36px),
                contentDescription = stringResource(R.string.stop_play),
                modifier = Modifier.size(24.dp)
            )
        }
    /**
     * Previous and next use the 24px drawables. The explicit size keeps them the same as the
     * 36px-based icons around them.
     */
    internal val previousTrackPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_fast_rewind_white_24px),
                contentDescription = stringResource(R.string.previous_track),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val nextTrackPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_fast_forward_white_24px),
                contentDescription = stringResource(R.string.next_track),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val searchPainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_search_white_36px),
                contentDescription = stringResource(R.string.search),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val homePainterContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_home_white_36px),
                contentDescription = stringResource(R.string.home),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val favoritePainterContent:
        @Composable
        RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_favorite_white_36px),
                contentDescription = stringResource(R.string.favorite),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val refreshPainterContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_refresh_white_36px),
                contentDescription = stringResource(R.string.refresh),
                modifier = Modifier.size(24.dp)
            )
        }
    /**
     * Uses the close drawable but describes it with R.string.stop. Accessibility output says
     * "stop" even though the shape matches the close icons.
     */
    internal val stopPainterContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.baseline_close_24px),
                contentDescription = stringResource(R.string.stop),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val forwardPainterContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_forward_white_36px),
                contentDescription = stringResource(R.string.forward),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val backPainterContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_back_white_36px),
                contentDescription = stringResource(R.string.back),
                modifier = Modifier.size(24.dp)
            )
        }
    internal val closeIconContent7: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    /**
     * Text-only row content for a group of launch labels, all read from string resources.
     */
    internal val mediaPlayerTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.media_player))
        }
    internal val fkKeyCalculatorTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.fk_key_calculator))
        }
    internal val myComputerTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.my_computer))
        }
    internal val excelTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.excel))
        }
    internal val mailTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.mail))
        }
    /**
     * The sleep, restart and power-off entries reuse title strings from the fk_infodlg resource
     * family rather than separate button strings.
     */
    internal val fkInfodlgSleepTitleTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.fk_infodlg_sleeptitle))
        }
    internal val fkInfodlgRestartTitleTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.fk_infodlg_restarttitle))
        }
    internal val lockTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.lock))
        }
    internal val hibernateTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.hibernate))
        }
    internal val fkInfodlgPowerOffTitleTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.fk_infodlg_powerofftitle))
        }
    internal val logOffTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.log_off))
        }
    internal val shutoffDisplayTextContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.shutoff_display))
        }
    /**
     * Positional arguments map to imageVector, contentDescription and modifier in that order. At
     * 18dp it draws smaller than the 24dp row icons.
     */
    internal val editIconContent: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Edit,
                stringResource(R.string.edit),
                Modifier.size(18.dp)
            )
        }
    /**
     * Shares the R.string.remove description with removeButtonContent but shows no text and draws
     * at 18dp.
     */
    internal val deleteIconContent: @Composable () -> Unit =
        {
            Icon(
                Icons.Outlined.Delete,
                contentDescription = stringResource(R.string.remove),
                modifier = Modifier.size(18.dp)
            )
        }
    /**
     * Mirrors removeButtonContent's layout: icon, 8dp spacer, then a label whose text equals the
     * icon's description.
     */
    internal val addFilledTonalButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = stringResource(R.string.add),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(stringResource(R.string.add))
        }
    /**
     * Icon-only content with no receiver. Its only text is the accessibility description from
     * R.string.script_help.
     */
    internal val scriptHelpIconContent: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.HelpOutline,
                contentDescription = stringResource(R.string.script_help)
            )
        }
    /**
     * scriptTextContent and scriptTextContent2 render the same resource as two separate instances.
     */
    internal val scriptTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.script))
        }
    internal val scriptTextContent2: @Composable () -> Unit =
        {
            Text(stringResource(R.string.script))
        }
    /**
     * The labels from here through quickLaunchPowerTextContent are receiver-less localized text,
     * usable wherever a plain composable label is accepted.
     */
    internal val x360ControllerTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.x360_controller))
        }
    internal val dinputControllerTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.dinput_controller))
        }
    internal val axisTextContent2: @Composable () -> Unit =
        {
            Text(stringResource(R.string.axis))
        }
    internal val qwertyKbTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.qwerty_kb))
        }
    internal val kbFunctionTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.kb_function))
        }
    internal val kbNumericTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.kb_numeric))
        }
    internal val mouseTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.mouse))
        }
    internal val cameraUvcTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.camera_uvc))
        }
    internal val mediaWebBrowserTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.media_web_browser))
        }
    internal val quickLaunchPowerTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.quick_launch_power))
        }
    /**
     * delayTextContent and delayMsTextContent read different resources. A caller needing the
     * unit-bearing label must pick the second.
     */
    internal val delayTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.delay))
        }
    internal val closeIconContent8: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.close))
        }
    internal val delayMsTextContent: @Composable () -> Unit =
        {
            Text(stringResource(R.string.delay_ms))
        }
    internal val buttonOkTextContent2: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.button_ok))
        }
    /**
     * Composes the picker dialog with two empty callbacks. Whatever the dialog reports, including
     * the downInput and upInput pair given to the second callback, changes nothing here.
     */
    internal val mcButtonDemoContent: @Composable () -> Unit =
        {
            // The sample button is built but not passed to the dialog
            MCButton().apply {
                // apply runs these assignments on the new instance and returns it. Nothing here
                // reads the returned value.
                this.text = "btn"
                // Assigns 0.1f to mWidth, which the called class defines.
                mWidth = 0.1f
                // Assigns the same 0.1f to mHeight.
                mHeight = 0.1f
            }
            X360ControllerPickerDialog(
                {},
                { downInput, upInput -> }
            )
        }
}
