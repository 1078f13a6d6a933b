/*
 * Builds a panel where the user attaches a background touchpad to one pad in a shared component
 * list, sets its gesture and picks a drawing for it. The PadList callbacks change the
 * SnapshotStateList directly: enabling inserts a touchpad and disabling removes every touchpad.
 * The drawing gallery appears only while a touchpad exists.
 */
package com.zenrimex.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R

/**
 * If the caller passes no touchpad, the default is the first MCBackgroundTouchPad found in
 * components, or null if there is none.
 */
@Composable
fun MCBackgroundTouchPadBuildView(
    enabled: Boolean = true,
    components: SnapshotStateList<MComponent>,
    mcBackgroundTouchPad: MCBackgroundTouchPad? = components.filterIsInstance<MCBackgroundTouchPad>()
        .firstOrNull(),
    onClickClose: () -> Unit
) {

    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    // This flag drives the selected state of PadList.
    val touchpadExist = mcBackgroundTouchPad != null
    MCBuildPanel(
        title = stringResource(R.string.background_touchpad),
        icon = Icons.Filled.TouchApp,
        width = 300.dp,
        enabled = enabled,
        onClickClose = onClickClose,
    ) {
        // A null gesture from buttonAction is stored as an empty string.
        PadList(
            components = components,
            excludeGroupId = -1,
            selected = touchpadExist,
            includeTypes = listOf(MCComponentType.PAD),
            onSetPadEnable = { pad, e ->
                val index = components.indexOf(pad)
                if (index != -1) {
                    // The new touchpad goes in at the pad's index, so it sits just before the pad.
                    // A pad missing from the list (index -1) adds nothing.
                    components.add(
                        index, MCBackgroundTouchPad(48, 16, 1).apply {
                            this.pad = pad
                            // Picks one of two fixed colors based on whether the theme background
                            // is light (luminance above 0.5) or dark.
                            this.backgroundColor =
                                if (scheme.background.luminance() > 0.5) 0x75000000 else 0x75aaaaaa
                        }
                    )
                }
            },
            onSetPadDisable = { _, _ ->
                components.removeAll { it is MCBackgroundTouchPad }
            },
            haptic = rememberHapticFeedback(context),
            buttonAction = { mcComponent, buttonAction ->
                (mcComponent as? MCBackgroundTouchPad)?.let { mcBackgroundTouchPad ->
                    mcBackgroundTouchPad.gesture = buttonAction ?: ""
                }
            }
        )

        // Choosing a drawing sets imageUri and clears background.
        mcBackgroundTouchPad?.let {
            MCDrawingGallery(
                components = components,
                onSelectDrawing = { drawingPath ->
                    it.imageUri = drawingPath
                    it.background = ""
                }
            )
        }
    }
}
