/*
 * Small composables that each emit one localized Text or one Icon, plus a preview that renders
 * DrawOnScreenView. Each label and content description comes from stringResource, so it follows
 * the device locale. The tinted variants pass the theme's primary color, while the others keep the
 * Icon default tint.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.zenrimex.core.R

@Composable
fun RowScope.OkTextButton() {
    Text(text = stringResource(R.string.button_ok))
}

@Composable
fun RowScope.CancelTextButton() {
    Text(text = stringResource(R.string.cancel))
}

@Composable
fun ClearText() {
    Text(text = stringResource(R.string.tt_clear))
}

@Composable
fun RemovePaintsReminderText() {
    Text(text = stringResource(R.string.remove_paints_reminder))
}

@Composable
fun CloseIcon() {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.close))
}

@Composable
fun PenIconTinted() {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(id = R.string.pen),
        tint = MaterialTheme.colorScheme.primary
    )
}

@Composable
fun PenIcon() {
    Icon(imageVector = Icons.Default.Edit, contentDescription = stringResource(id = R.string.pen))
}

@Composable
fun EraserIconTinted() {
    // The eraser is loaded as a painter from a drawable resource rather than an ImageVector, and
    // it is tinted like PenIconTinted.
    Icon(
        painter = painterResource(id = R.drawable.eraser),
        contentDescription = stringResource(id = R.string.eraser),
        tint = MaterialTheme.colorScheme.primary
    )
}

@Composable
fun EraserIcon() {
    Icon(
        painter = painterResource(id = R.drawable.eraser),
        contentDescription = stringResource(id = R.string.eraser)
    )
}

@Composable
fun DeleteIcon() {
    Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(id = R.string.remove))
}

@Composable
fun SettingsIcon() {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = stringResource(id = R.string.action_settings)
    )
}

@Composable
fun CloseIconInDialog() {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.close))
}

@Composable
fun RowScope.CancelTextButtonAlt() {
    Text(text = stringResource(R.string.cancel))
}

@Composable
fun RowScope.OkTextButtonAlt() {
    Text(text = stringResource(R.string.button_ok))
}


/**
 * Preview functions take no parameters, so the view gets a fresh DrawOnScreen and a close action
 * that does nothing.
 */
@Preview
@Composable
fun DrawOnScreenPreview() {
    DrawOnScreenView(drawOnScreen = DrawOnScreen(), onClickClose = {})
}
