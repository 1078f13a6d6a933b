/*
 * Holds fixed composable lambdas, one per icon or label, plus a preview that shows MCRatioView
 * with sample buttons. Because they are vals on an object, each lambda is created once and the
 * same instance is reused wherever it is passed as slot content. The preview builds two MCButton
 * instances at 0.1 and 0.9 along mx. It keeps them in a remembered snapshot list, so the list
 * survives recomposition and MCRatioView sees changes to it.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R

// Shared composable lambdas used by MCRatioView.
internal object ComposableSingletonsMCRatioViewKt {

    /**
     * Settings is the only icon here with a content description and a fixed 32 dp size. The other
     * icons pass null, so accessibility services treat them as decorative.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Settings,
            contentDescription = stringResource(R.string.action_settings),
            modifier = Modifier.size(32.dp)
        )
    }

    /**
     * Both the label and the icon below are resolved at composition time, so they follow the
     * current locale and resources.
     */
    val copySizeText: @Composable () -> Unit = {
        Text(stringResource(R.string.copy_size))
    }

    val copySizeIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.baseline_content_copy_24), contentDescription = null)
    }

    /**
     * The resource key is spelled past_size, and it must match the string resource entry exactly.
     */
    val pasteSizeText: @Composable () -> Unit = {
        Text(stringResource(R.string.past_size))
    }

    val pasteSizeIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.baseline_content_paste_24), contentDescription = null)
    }

    val editText: @Composable () -> Unit = {
        Text(stringResource(R.string.edit))
    }

    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null)
    }

    /**
     * A literal rather than a string resource, so it is never translated. Centring only matters
     * when the text gets more width than it needs.
     */
    val f11Text: @Composable () -> Unit = {
        Text("F11", textAlign = TextAlign.Center)
    }

    // Preview content: a ratio view with two small sample buttons in the top corners
    val ratioViewPreview: @Composable () -> Unit = {
        val button = MCButton()
        button.mx = 0.1f
        button.my = 0.1f
        button.mWidth = 0.1f
        button.mHeight = 0.1f
        val button1 = MCButton()
        button1.mx = 0.9f
        button1.my = 0.1f
        button1.mWidth = 0.1f
        button1.mHeight = 0.1f
        val list = remember { mutableStateListOf<MComponent>(button, button1) }
        MCRatioView(Modifier, list)
    }
}
