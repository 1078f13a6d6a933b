package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.core.ui.theme.TechBottomSheet

/**
 * Detail sheet of one layout: its icon, name, author and description, then the caller's badges
 * (content) in a row and its action row (actions).
 */
@Composable
fun LayoutInfoSheet(
    info: LayoutInfo,
    onDismiss: () -> Unit,
    content: @Composable RowScope.() -> Unit,
    actions: @Composable () -> Unit
) {
    val context = LocalContext.current
    TechBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LayoutTileIcon(context, info)
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = info.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge
                    )
                    if (info.author.isNotBlank()) {
                        Text(
                            text = info.author,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
            if (info.description.isNotBlank()) {
                Text(text = info.description, style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
            actions()
        }
    }
}
