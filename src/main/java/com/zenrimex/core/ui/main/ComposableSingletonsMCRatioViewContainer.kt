/*
 * Holds reusable composable content lambdas (icons, labels and empty placeholders) that callers
 * pass into slot parameters. Because each value is a val of a singleton object, each lambda is
 * created once and the same instance is handed over on every recomposition. Text and content
 * descriptions are looked up with stringResource when a lambda runs, not when the object is
 * created, so they follow the current configuration. The receiver type decides which slot a lambda
 * fits: plain ones, RowScope ones for content laid out in a row such as material3 button content,
 * and a TabIndicatorScope one for a tab indicator.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.TabIndicatorScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R

/**
 * Members are initialized once, on first access to the object, and shared by all callers; the
 * lambdas hold no state of their own, so sharing one between screens carries nothing over.
 */
internal object ComposableSingletonsMCRatioViewContainer {

    /**
     * The body is empty, so when passed as an indicator it draws nothing; the TabIndicatorScope
     * receiver is there only to match the slot's function type.
     */
    val emptyTabIndicator: @Composable TabIndicatorScope.() -> Unit = {

    }

    /**
     * Emits nothing and takes no space, so a caller can fill a divider slot and still show no
     * divider.
     */
    val emptyDivider: @Composable () -> Unit = {

    }

    /**
     * Draws the Material Build vector and gives accessibility services the edit string, so screen
     * readers announce it by that text.
     */
    val buildIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Build,
            contentDescription = stringResource(R.string.edit)
        )
    }

    /**
     * The icon is decorative because contentDescription is null, so accessibility services skip it
     * and its meaning has to come from text shown with it. The size modifier fixes it at 20.dp
     * whatever the drawable's intrinsic size is. The other drawable-based icons below follow the
     * same pattern.
     */
    val addButtonIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_add_white_24px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Kept apart from addButtonIcon so the icon and the label can each be passed to a different
     * slot.
     */
    val addButtonText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_button))
    }

    val addJoystickIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.gamepad),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addJoystickText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_joystick))
    }

    val addSliderIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.resize),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addSliderText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_slider))
    }

    /**
     * Declared before its icon, unlike the other add pairs; the order inside the object has no
     * effect on how either renders.
     */
    val addSensorText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_sensor))
    }

    val addSensorIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.baseline_screen_rotation_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addDsuSensorIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.nintendo_switch),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addDsuSensorText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_dsu_sensor))
    }

    val addVolumeControllerIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_volume_up_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addVolumeControllerText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_volume_controller))
    }

    val addTouchpadIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.multi_touch),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addTouchpadText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_touchpad))
    }

    /**
     * Uses the visibility-off drawable with no description, so for screen reader users the meaning
     * rests on backgroundTouchpadText.
     */
    val backgroundTouchpadIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.baseline_visibility_off_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val backgroundTouchpadText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.background_touchpad))
    }

    val addPageIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.layout),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val addPageText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_page))
    }

    val physicalButtonsIcon : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_keyboard_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val physicalButtonsSetupText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.physical_buttons_setup))
    }

    /**
     * Draws the ic_build_white_24dp drawable as a 20.dp decorative icon. buildIcon, by contrast,
     * uses the Material vector and has a description.
     */
    val editIcon : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_build_white_24dp),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * This uses the same drawable as saveAsIcon, but the two are separate instances, so changing
     * one leaves the other as it is.
     */
    val saveIcon : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_save_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val saveText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.save))
    }

    val saveAsIcon : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_save_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Shows the same string as saveAsButtonText. This one has no receiver, so it fits plain slots,
     * while saveAsButtonText only fits where a RowScope receiver is supplied.
     */
    val saveAsText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.save_as))
    }

    val exitIcon : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_exit_to_app_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val exitText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.exit))
    }

    val saveLayoutHintText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.save_layout_hint))
    }

    /**
     * The RowScope receiver lets this be passed directly as material3 button content, which runs
     * inside a Row, so the Text is laid out as a row child.
     */
    val cancelText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    val dontSaveText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.dont_save))
    }

    val saveAsButtonText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save_as))
    }

    /**
     * Same string as saveText, but a plain () -> Unit slot cannot take it because it needs a
     * RowScope receiver.
     */
    val saveButtonText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save))
    }

    val editPropertiesIcon : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = stringResource(R.string.edit)
        )
    }

    val nameLabelText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.name))
    }

    val descriptionLabelText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.description))
    }

    val authorLabelText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.author))
    }

    /**
     * The email field label reuses the about_mail string instead of a string of its own.
     */
    val emailLabelText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.about_mail))
    }

    val savePropertiesText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save))
    }

    /**
     * Shows the same name string as nameLabelText. Each one resolves the string separately
     * whenever it composes.
     */
    val pageNameLabelText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.name))
    }

    val removeTitleText : @Composable () -> Unit = {
        Text(text = stringResource(R.string.remove))
    }

    /**
     * The bottom padding comes from the standard_padding dimension resource, so the gap below the
     * prompt follows that resource instead of a fixed dp value.
     */
    val removePagePromptText : @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.remove_page_prompt),
            modifier = Modifier.padding(bottom = dimensionResource(id = R.dimen.standard_padding))
        )
    }

    /**
     * Used as a RowScope slot, like removeCancelText, so it can be passed directly as button
     * content.
     */
    val okText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.button_ok))
    }

    val removeCancelText : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Emits an icon and then a text into the caller's Row, so they sit side by side, and any
     * spacing between them comes from the Row's arrangement. The icon has a description, so screen
     * readers announce the remove string for the icon and again for the text.
     */
    val removeContent : @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.remove)
        )
        Text(text = stringResource(R.string.remove))
    }


    /**
     * Empty content, like emptyDivider, renders nothing and takes no space of its own.
     */
    val otherEmptyContent : @Composable () -> Unit = {
    }
}
