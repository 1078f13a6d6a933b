/*
 * Keeps three button bodies for the media picker as fields of one object, so each lambda is built
 * once and the same instance is handed to callers on every recomposition. Each body runs inside
 * the caller's RowScope and lays out an 18 dp outlined icon, a 6 dp spacer and a label read from
 * string resources, so the text follows the device locale.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Outbox
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R

/**
 * Singleton lambda cache for [MediaPickerScreen].
 */
internal object MediaPickerScreenSingletons {
    /**
     * The icon has a null content description because the label next to it already names the
     * action, so accessibility services read the text instead.
     */
    val addPhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.AddPhotoAlternate, contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.pick_photos))
    }

    val projectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Outbox, contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.project))
    }

    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Save, contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.save))
    }
}
