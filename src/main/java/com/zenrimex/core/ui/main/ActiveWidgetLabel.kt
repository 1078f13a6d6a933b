/*
 * Draws a small label for one layout item, with a 14 dp icon above its name on one line, both
 * coloured by whether the item is active. The icon is looked up from the item's sha1, and a
 * bundled widgets drawable is used when that lookup gives null. Active items use the theme's
 * primary colour for the icon and onSurface for the text. Inactive items use the caller's tint for
 * both.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R

/**
 * Holds everything the composable needs, so invoke takes no arguments and is called as label().
 */
internal class ActiveWidgetLabel(
    private val context: Context,
    private val item: LayoutInfo,
    private val isActive: Boolean,
    private val inactiveItemTint: Color
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val icon = LayoutParser.getIcon(context, item.sha1)
            val tint =
                if (isActive) MaterialTheme.colorScheme.primary else inactiveItemTint
            // A null lookup falls back to the bundled drawable, so every item still shows an icon.
            if (icon == null) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_widgets_white_36px),
                    contentDescription = item.name,
                    modifier = Modifier.size(14.dp),
                    tint = tint
                )
            } else {
                Icon(
                    bitmap = icon.asImageBitmap(),
                    contentDescription = item.name,
                    modifier = Modifier.size(14.dp),
                    tint = tint
                )
            }

            val textColor =
                if (isActive) MaterialTheme.colorScheme.onSurface
                else inactiveItemTint
            Text(
                text = item.name,
                color = textColor,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
