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
 * Every lambda here reads only resources and captures no local state, so one shared instance per
 * value is enough and callers get the same object on every recomposition. A lambda that needs a
 * captured value cannot live here.
 */
internal object ComposableSingletonsMCRatioViewContainer {

    /**
     * The body is empty, so wherever this is passed as a tab indicator, nothing is drawn for the
     * selected tab.
     */
    val `lambda-1`: @Composable TabIndicatorScope.() -> Unit = {

    }

    val `lambda-2`: @Composable () -> Unit = {

    }

    /**
     * Unlike the painter icons, this one carries a spoken label and keeps the default icon size
     * instead of 20.dp.
     */
    val `lambda-3`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Build,
            contentDescription = stringResource(R.string.edit)
        )
    }

    /**
     * A null contentDescription keeps accessibility services from announcing this icon, leaving
     * the text label as the only spoken name. The size modifier fixes it at 20.dp whatever the
     * drawable's own dimensions, and the other painter icons below follow the same rule.
     */
    val `lambda-4`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_add_white_24px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-5`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_button))
    }

    val `lambda-6`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.gamepad),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-7`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_joystick))
    }

    val `lambda-8`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.resize),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-9`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_slider))
    }

    val `lambda-10`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_sensor))
    }

    val `lambda-11`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.baseline_screen_rotation_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-12`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.nintendo_switch),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-13`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_dsu_sensor))
    }

    val `lambda-14`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_volume_up_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-15`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_volume_controller))
    }

    val `lambda-16`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.multi_touch),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-17`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_touchpad))
    }

    val `lambda-18`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.baseline_visibility_off_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-19`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.background_touchpad))
    }

    val `lambda-20`: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.layout),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-21`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_page))
    }

    val `lambda-22` : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_keyboard_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-23` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.physical_buttons_setup))
    }

    val `lambda-24` : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_build_white_24dp),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * This uses the same drawable as lambda-27, but the two are separate instances, so changing
     * one leaves the other as it is.
     */
    val `lambda-25` : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_save_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-26` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.save))
    }

    val `lambda-27` : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_save_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-28` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.save_as))
    }

    val `lambda-29` : @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_exit_to_app_white_36px),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    val `lambda-30` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.exit))
    }

    val `lambda-31` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.save_layout_hint))
    }

    /**
     * The RowScope receiver matches a button's content slot, so these labels lay out in a row with
     * any sibling content.
     */
    val `lambda-32` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    val `lambda-33` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.dont_save))
    }

    val `lambda-34` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save_as))
    }

    val `lambda-35` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save))
    }

    val `lambda-36` : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = stringResource(R.string.edit)
        )
    }

    val `lambda-37` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.name))
    }

    val `lambda-38` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.description))
    }

    val `lambda-39` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.author))
    }

    val `lambda-40` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.about_mail))
    }

    val `lambda-41` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save))
    }

    val `lambda-42` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.name))
    }

    val `lambda-43` : @Composable () -> Unit = {
        Text(text = stringResource(R.string.remove))
    }

    /**
     * The bottom padding keeps the prompt apart from content laid out below it.
     */
    val `lambda-44` : @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.remove_page_prompt),
            modifier = Modifier.padding(bottom = dimensionResource(id = R.dimen.standard_padding))
        )
    }

    val `lambda-45` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.button_ok))
    }

    val `lambda-46` : @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Icon and Text sit side by side in the row and both read the remove string, so the icon's
     * spoken label repeats the visible text.
     */
    val `lambda-47` : @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.remove)
        )
        Text(text = stringResource(R.string.remove))
    }


    /**
     * Empty content, like lambda-2, renders nothing and takes no space of its own.
     */
    val `lambda-48` : @Composable () -> Unit = {
    }
}
