/*
 * Builds a scrolling settings screen in Jetpack Compose that reads each option from the default
 * SharedPreferences and writes every change straight back with apply(). Rows are grouped under
 * section titles, and each row is one of a few reusable composables: a switch row, a single-choice
 * row that opens a radio dialog, a text row that opens an edit dialog, or a navigation row. Rows
 * given a leading icon are drawn inside a tinted rounded card with an icon badge. Rows report
 * changes through callbacks, and SettingsView turns those callbacks into preference writes and,
 * for theme, screen-on and orientation, into changes on the hosting activity.
 */
package com.zenrimex.core.ui.main

import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.ScreenLockPortrait
import androidx.compose.material.icons.outlined.ScreenRotation
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.LocalAppDarkTheme
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Alpha used for the text and labels of a disabled row; enabled rows use 1f.
 */
private const val DisabledContentAlpha = 0.38f

/**
 * A switch row where the whole Row is the touch target: toggleable turns a tap into
 * onValueChange(!value), while the Switch only mirrors value. The caller owns value and the row
 * keeps no state of its own, so it flips only after the caller passes the new value back. useCard
 * defaults to true exactly when a leading icon is given.
 */
@Composable
fun TextSwitchView(
    text: String,
    description: String? = null,
    value: Boolean,
    height: Dp = 80.dp,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    useCard: Boolean = leadingIcon != null,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    onValueChange: (Boolean) -> Unit
) {
    val localContext = LocalContext.current
    val contentAlpha = if (enabled) 1f else DisabledContentAlpha
    ElevatedSettingCard(enabled = enabled, useCard = useCard, containerColor = containerColor) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(height)
                .padding(horizontal = if (useCard) 16.dp else 0.dp)
                .toggleable(
                    value = value,
                    role = Role.Switch,
                    onValueChange = remember(enabled, localContext, onValueChange, value) {
                        {
                            // toggleable is not given enabled, so a disabled row still receives
                            // taps; this check makes them do nothing, with no sound and no
                            // callback. Because value is a remember key, the lambda is rebuilt on
                            // each change, so !value is always the current opposite.
                            if (enabled) {
                                playDefaultClickSound(localContext)
                                onValueChange(!value)
                            }
                        }
                    }
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With an icon, the badge and a 12dp gap come first; without one, the text column
            // below gets 16dp of start padding instead.
            if (leadingIcon != null) {
                SettingIconBadge(icon = leadingIcon, enabled = enabled)
                Spacer(Modifier.width(12.dp))
            }
            Column(
                modifier = Modifier.alpha(contentAlpha)
                    .weight(1f)
                    .padding(start = if (leadingIcon == null) 16.dp else 0.dp)
            ) {
                Text(
                    text = text, color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                // A null, empty or whitespace-only description adds neither the text nor its 2dp
                // spacer, so the row shows only the title.
                if (description?.isNotBlank() == true) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            VerticalDivider(
                modifier = Modifier
                    .height(32.dp)
                    .padding(horizontal = 12.dp)
            )
            // Display only: with onCheckedChange set to null the Switch takes no clicks of its
            // own, and the row's toggleable handles them. A check icon is drawn in the thumb only
            // while the switch is on.
            Switch(
                checked = value,
                enabled = enabled,
                onCheckedChange = null,
                thumbContent = if (value) {
                    {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(SwitchDefaults.IconSize)
                        )
                    }
                } else {
                    null
                },
                modifier = Modifier
                    .padding(horizontal = 4.dp)
            )
        }
    }
}

/**
 * Wraps a row in a rounded, bordered card, or draws the content bare when useCard is false. The
 * colours follow LocalAppDarkTheme: dark mode uses a faint surfaceVariant fill with an
 * outlineVariant border, while light mode tints both from containerColor, at 10% and 25% alpha.
 */
@Composable
private fun ElevatedSettingCard(
    enabled: Boolean,
    useCard: Boolean,
    containerColor: Color,
    content: @Composable () -> Unit
) {
    if (!useCard) {
        content()
        return
    }
    val colorScheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    val background = if (isDark) {
        colorScheme.surfaceVariant.copy(alpha = 0.32f)
    } else {
        containerColor.copy(alpha = 0.10f)
    }
    val borderColor = if (isDark) {
        colorScheme.outlineVariant.copy(alpha = 0.55f)
    } else {
        containerColor.copy(alpha = 0.25f)
    }
    // clip comes before background so the fill is cut to the 20dp corners, and the border uses the
    // same shape so it follows that edge. The outer padding gives 16dp at each side and 6dp
    // between stacked cards.
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(background)
            .border(1.dp, borderColor, RoundedCornerShape(20.dp))
    ) {
        content()
    }
}

/**
 * A 44dp rounded square holding the icon. The icon is tinted with the chosen colour at full
 * strength, and the square is filled with the same colour at 12% alpha. When disabled, both use
 * the theme's outline colour instead, so the badge reads grey.
 */
@Composable
fun SettingIconBadge(
    icon: ImageVector,
    enabled: Boolean,
    containerColor: Color = MaterialTheme.colorScheme.primary
) {
    val targetContainer = if (enabled) {
        containerColor
    } else {
        MaterialTheme.colorScheme.outline
    }
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(targetContainer.copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = targetContainer
        )
    }
}

/**
 * Reads preferences during composition. Switch values are remembered once, while the single-choice
 * rows keep their own selection state, and every handler writes its key with apply(). onAboutClick
 * is called only from the last row, after the click sound.
 */
@Composable
fun SettingsView(onAboutClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val localContext = LocalContext.current
        // All reads and writes go through the default SharedPreferences of the current context.
        // The instance is fetched on each recomposition and used as a remember key, so handlers
        // are rebuilt only if a different instance comes back.
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(localContext)
        // Appearance
        SettingHeaderText(text = stringResource(R.string.appearance))
        // Index into the option list below: 0 follow system, 1 light, 2 dark. With nothing stored,
        // the dark entry (2) is shown. The value only seeds SingleSelectItem, which keeps its own
        // selection afterwards.
        var selectedTheme = sharedPref.getInt("theme_preference", 2)
        SingleSelectItem(
            enabled = true,
            title = stringResource(R.string.theme),
            leadingIcon = Icons.Outlined.DarkMode,
            optionsList = listOf(
                stringResource(R.string.follow_system),
                stringResource(R.string.light),
                stringResource(R.string.dark)
            ),
            defaultSelected = selectedTheme,
            onSelectionChanged = remember(sharedPref, localContext) {
                { selectedIndex ->
                    sharedPref.edit().apply {
                        // apply() updates the in-memory preferences at once, so the activity
                        // recreated next already reads the new index. If getActivity() returns
                        // null, the value is stored but nothing is recreated.
                        putInt("theme_preference", selectedIndex)
                        apply()
                    }
                    localContext.getActivity()?.recreate()
                }
            }
        )
        // Screen
        SettingHeaderText(text = stringResource(R.string.screen))
        // Remembered once from the stored flag, which defaults to true; after that the switch
        // shows this state rather than re-reading preferences.
        var keepScreen by remember { mutableStateOf(sharedPref.getBoolean("keep_screen_on", true)) }
        TextSwitchView(
            text = stringResource(R.string.keep_screen_on),
            value = keepScreen,
            leadingIcon = Icons.Outlined.ScreenLockPortrait,
            onValueChange = remember(sharedPref, localContext) {
                { checked ->
                    keepScreen = checked
                    sharedPref.edit().apply {
                        putBoolean("keep_screen_on", checked)
                        apply()
                    }
                    // The window flag takes effect at once for the current activity; keepScreen
                    // was set just above, so it equals checked here. Without an activity, the
                    // preference is saved but the window is left as it is.
                    localContext.getActivity()?.window?.apply {
                        if (keepScreen) {
                            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                }
            }
        )
        var selectedOrientation =
            sharedPref.getString("screen_orientation", "unspecified") ?: "unspecified"
        // Maps the stored string to an option index, and any unknown value falls back to 0. For
        // example, stored "landscape" gives 2, while a stray "sensor" gives 0.
        val selectedItemIndex = when (selectedOrientation) {
            "unspecified" -> 0
            "portrait" -> 1
            "landscape" -> 2
            else -> 0
        }
        SingleSelectItem(
            enabled = true,
            title = stringResource(R.string.orientation),
            leadingIcon = Icons.Outlined.ScreenRotation,
            optionsList = listOf(
                stringResource(R.string.unspecified),
                stringResource(R.string.portrait),
                stringResource(R.string.landscape)
            ),
            defaultSelected = selectedItemIndex,
            onSelectionChanged = remember(localContext, sharedPref) {
                { selectedIndex ->
                    selectedOrientation = when (selectedIndex) {
                        // Index 0 requests SCREEN_ORIENTATION_USER, so the user's rotation setting
                        // applies, yet the string saved is "unspecified". Indexes 1 and 2 lock
                        // portrait and landscape. Each branch yields the string that is stored
                        // below.
                        0 -> {
                            localContext.getActivity()?.requestedOrientation =
                                ActivityInfo.SCREEN_ORIENTATION_USER
                            "unspecified"
                        }

                        1 -> {
                            localContext.getActivity()?.requestedOrientation =
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            "portrait"
                        }

                        2 -> {
                            localContext.getActivity()?.requestedOrientation =
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            "landscape"
                        }

                        else -> "unspecified"
                    }
                    // The string is saved even when getActivity() returned null and no orientation
                    // was requested.
                    sharedPref.edit().apply {
                        putString("screen_orientation", selectedOrientation)
                        apply()
                    }
                }
            }
        )

        SettingHeaderText(text = stringResource(R.string.local_connection))
        // Like the other plain switches below, the value is remembered once from the stored flag,
        // and the handler updates that state and the key together. Nothing else on this screen
        // reacts to the change.
        var autoconnect by remember {
            mutableStateOf(sharedPref.getBoolean("auto_connect_last", true))
        }
        TextSwitchView(
            text = stringResource(R.string.auto_connect_last),
            value = autoconnect,
            leadingIcon = Icons.Outlined.Link,
            onValueChange = remember(sharedPref) {
                { checked ->
                    autoconnect = checked
                    sharedPref.edit().apply {
                        putBoolean("auto_connect_last", checked)
                        apply()
                    }
                }
            }
        )

        SettingHeaderText(stringResource(R.string.remote_connection))
        var autoenterremote by remember {
            mutableStateOf(sharedPref.getBoolean("auto_enter_remote_desktop", true))
        }
        TextSwitchView(
            text = stringResource(R.string.auto_enter_remote_desktop),
            value = autoenterremote,
            leadingIcon = Icons.Outlined.Computer,
            onValueChange = remember(sharedPref) {
                { checked ->
                    autoenterremote = checked
                    sharedPref.edit().apply {
                        putBoolean("auto_enter_remote_desktop", checked)
                        apply()
                    }
                }
            }
        )

        // Remote desktop
        SettingHeaderText(stringResource(R.string.ms_title_remotedesktop))
        // Read once per composition; it decides whether the screen share choice below can be
        // changed.
        val isPremium = MoApplication.user.isPremium
        var selectedQualityItem = sharedPref.getString(
            "remotedesktop_effect_list_preference",
            "2160p"
        ) ?: "2160p"
        val qualityOptions = listOf(
            "2160p",
            "1440p",
            "1080p",
            "720p"
        )
        // indexOf gives -1 for a stored value that is not in the list, and SingleSelectItem turns
        // -1 into 0, so an unknown value shows "2160p". For example, stored "1080p" gives index 2.
        val initialSelectedIndex = qualityOptions.indexOf(selectedQualityItem)
        SingleSelectItem(
            enabled = true,
            title = stringResource(R.string.max_video_effect),
            leadingIcon = Icons.Outlined.HighQuality,
            optionsList = qualityOptions,
            defaultSelected = initialSelectedIndex,
            onSelectionChanged = remember(sharedPref) {
                { selectedIndex ->
                    selectedQualityItem = qualityOptions[selectedIndex]
                    // The labels double as stored values, so the chosen label, such as "720p", is
                    // written unchanged.
                    sharedPref.edit().apply {
                        putString("remotedesktop_effect_list_preference", selectedQualityItem)
                        apply()
                    }
                }
            }
        )

        var adjustScreen by remember {
            mutableStateOf(
                sharedPref.getBoolean("remotedesktop_adjustscreen", false)
            )
        }
        TextSwitchView(
            text = stringResource(R.string.preferences_adjustscreen),
            value = adjustScreen,
            leadingIcon = Icons.Outlined.AspectRatio,
            onValueChange = remember(sharedPref) {
                { checked ->
                    adjustScreen = checked
                    sharedPref.edit().apply {
                        putBoolean("remotedesktop_adjustscreen", checked)
                        apply()
                    }
                }
            }
        )

        SettingHeaderText(stringResource(R.string.ms_title_screenshare))
        // Without premium, the row always shows "low" (index 2) whatever is stored. With premium,
        // the stored value is shown, defaulting to "low".
        val currentShareEffect = if (!isPremium) "low" else {
            sharedPref.getString("screenshare_effect_list_preference", "low") ?: "low"
        }

        // With enabled set to isPremium, a non-premium user can still open the dialog, but its
        // radio rows ignore the choice and a premium-only note appears. Any unknown stored string
        // shows index 1, medium.
        SingleSelectItem(
            enabled = isPremium,
            title = stringResource(R.string.sharescreen_effect),
            leadingIcon = Icons.Outlined.Cast,
            optionsList = listOf(
                stringResource(R.string.high),
                stringResource(R.string.medium),
                stringResource(R.string.low)
            ),
            defaultSelected = when (currentShareEffect) {
                "high" -> 0
                "medium" -> 1
                "low" -> 2
                else -> 1
            },
            onSelectionChanged = remember(sharedPref) {
                { selIndex ->
                    val selectedShareItem = when (selIndex) {
                        // Index to stored string, the reverse of the mapping above. The labels are
                        // localised, so the fixed strings are what get saved, and any other index
                        // stores "medium".
                        0 -> "high"
                        1 -> "medium"
                        2 -> "low"
                        else -> "medium"
                    }
                    sharedPref.edit().apply {
                        putString("screenshare_effect_list_preference", selectedShareItem)
                        apply()
                    }
                }
            }
        )

        SettingHeaderText(stringResource(R.string.keyboard))
        var keyvibrate by remember {
            mutableStateOf(sharedPref.getBoolean("key_vibrate", true))
        }
        TextSwitchView(
            text = stringResource(R.string.preferences_enablevibrate),
            value = keyvibrate,
            leadingIcon = Icons.Outlined.Vibration,
            onValueChange = remember(sharedPref) {
                { checked ->
                    keyvibrate = checked
                    sharedPref.edit().apply {
                        putBoolean("key_vibrate", checked)
                        apply()
                    }
                }
            }
        )

        SettingHeaderText(stringResource(R.string.my_computer))
        var showhidden by remember {
            mutableStateOf(sharedPref.getBoolean("show_hidden_pref", false))
        }
        TextSwitchView(
            text = stringResource(R.string.settings_showhidden_title),
            value = showhidden,
            leadingIcon = Icons.Outlined.VisibilityOff,
            onValueChange = remember(sharedPref) {
                { checked ->
                    showhidden = checked
                    sharedPref.edit().apply {
                        putBoolean("show_hidden_pref", checked)
                        apply()
                    }
                }
            }
        )

        var hidsystem by remember {
            mutableStateOf(sharedPref.getBoolean("hidsystem_pref", true))
        }
        TextSwitchView(
            text = stringResource(R.string.settings_hidsystem_title),
            value = hidsystem,
            leadingIcon = Icons.Outlined.Security,
            onValueChange = remember(sharedPref) {
                { checked ->
                    hidsystem = checked
                    sharedPref.edit().apply {
                        putBoolean("hidsystem_pref", checked)
                        apply()
                    }
                }
            }
        )

        // Others
        SettingHeaderText(stringResource(R.string.other_settings))

        // A second handle on the same default preferences file; the host name row reads and writes
        // through it.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(localContext)
        // Read once; if no name is stored the device model is used. A name the backend refuses
        // is not stored, so the row keeps showing the saved one.
        var hostname by remember {
            mutableStateOf(sharedPrefs.getString("mydevice_name", Build.MODEL) ?: Build.MODEL)
        }
        TextEditItem(
            title = stringResource(R.string.host_name),
            content = hostname,
            leadingIcon = Icons.Outlined.Devices,
            onConfirm = remember(sharedPrefs, localContext) {
                { text ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // The signed-in host's alias is renamed on the backend first; the name is
                        // stored only when that succeeds (or when there is no bound host).
                        try {
                            // This runs on Dispatchers.IO in a new scope that is not tied to this
                            // screen, so the work carries on if the screen leaves composition.
                            // hostname changes only after saveDeviceName returns, and only
                            // IOException is handled here.
                            saveDeviceName(text, sharedPrefs)
                            hostname = text
                        } catch (e: IOException) {
                            e.printStackTrace()
                            // The failure Toast is shown after switching to the main dispatcher,
                            // using the application context.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    localContext.applicationContext,
                                    R.string.toast_rename_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        )
        // The About row always uses a card. The click sound plays first, then the caller's
        // onAboutClick runs.
        NavigationListItem(
            leadingIcon = Icons.Outlined.Info,
            title = R.string.about_zenrimex,
            onClick = remember(localContext, onAboutClick) {
                {
                    playDefaultClickSound(localContext)
                    onAboutClick()
                }
            }
        )
    }
}

/**
 * Preview only: renders the screen inside the app theme with a no-op About handler.
 */
@Preview(showBackground = true)
@Composable
fun SettingsPreview() {
    PCRemoteAndroidTheme {
        SettingsView({})
    }
}

/**
 * A row that shows a title and the current value, and opens an edit dialog when tapped. OK closes
 * the dialog and passes the buffer text to onConfirm; Cancel or a dismiss just closes it. The row
 * stores nothing itself, so onConfirm decides whether the new text is kept.
 */
@Composable
fun TextEditItem(
    title: String,
    content: String,
    leadingIcon: ImageVector? = null,
    useCard: Boolean = leadingIcon != null,
    onConfirm: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val showDialog = remember { mutableStateOf(false) }

    // The dialog field reads this buffer. It is seeded from content only on first composition,
    // and Cancel does not reset it.
    val textFieldValue = remember { mutableStateOf(content) }
    // The dialog exists only while showDialog is true. The row's click handler sets it, and OK,
    // Cancel or an outside dismiss clears it.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = remember(onConfirm) {
                        {
                            // Closes the dialog first, then hands over the buffer exactly as
                            // typed, with no trimming or emptiness check, so an empty string is
                            // passed on as it is.
                            showDialog.value = false
                            onConfirm(textFieldValue.value)
                        }
                    }
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(title) },
            text = {
                TextField(
                    value = textFieldValue.value,
                    onValueChange = { textFieldValue.value = it },
                    singleLine = true
                )
            },
        )
    }
    // The row height is fixed at 80dp and there is no disabled state, so the card is always drawn
    // as enabled.
    ElevatedSettingCard(enabled = true, useCard = useCard, containerColor = MaterialTheme.colorScheme.primary) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(horizontal = if (useCard) 16.dp else 0.dp)
                .clickable(
                    onClick = remember(context) {
                        {
                            playDefaultClickSound(context)
                            showDialog.value = true
                        }
                    }
                ),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (leadingIcon != null) {
                SettingIconBadge(icon = leadingIcon, enabled = true)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                // This shows content, not the edit buffer, so the label changes only once the
                // caller has stored the new value.
                Text(
                    text = content,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * A row that shows the title and the current option, and opens a dialog of radio rows when tapped.
 * The selected index is taken from defaultSelected only on first composition, with -1 read as 0,
 * so later changes to defaultSelected are not picked up. defaultSelected must be -1 or a valid
 * index, because the label is read with optionsList[index].
 */
@Composable
fun SingleSelectItem(
    enabled: Boolean,
    title: String,
    leadingIcon: ImageVector? = null,
    useCard: Boolean = leadingIcon != null,
    optionsList: List<String>,
    defaultSelected: Int,
    onSelectionChanged: (Int) -> Unit
) {
    val localContext = LocalContext.current
    val expanded = remember {
        mutableStateOf(false)
    }
    val selectedItem = remember {
        mutableStateOf(if (defaultSelected == -1) 0 else defaultSelected)
    }
    val contentAlpha = if (enabled) 1f else DisabledContentAlpha

    ElevatedSettingCard(
        enabled = enabled,
        useCard = useCard,
        containerColor = MaterialTheme.colorScheme.primary
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp)
                .padding(horizontal = if (useCard) 16.dp else 0.dp, vertical = 10.dp)
                .clickable(
                    onClick = remember(localContext) {
                        {
                            // Tapping opens the dialog even when enabled is false; a disabled row
                            // only blocks the choice inside the dialog.
                            playDefaultClickSound(localContext)
                            expanded.value = true
                        }
                    }
                ),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (leadingIcon != null) {
                SettingIconBadge(icon = leadingIcon, enabled = enabled)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
                    style = MaterialTheme.typography.bodyLarge
                )

                // A pill showing the selected label, tinted with the primary colour when enabled
                // and greyed out when not.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = if (enabled) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                    }
                ) {
                    Text(
                        text = optionsList[selectedItem.value],
                        modifier = Modifier.padding(vertical = 6.dp, horizontal = 10.dp),
                        color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The premium note appears only when the row is disabled and the user is not
                // premium; a row disabled for any other reason shows no note.
                if (!enabled && !MoApplication.user.isPremium) {
                    Text(
                        text = stringResource(R.string.premium_only),
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
    }

    // Shown while expanded is true. Tapping outside sets it to false without changing the
    // selection.
    if (expanded.value) {
        Dialog(onDismissRequest = { expanded.value = false }) {
            Surface(modifier = Modifier.widthIn(max = 300.dp), shape = RoundedCornerShape(30.dp)) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(start = 28.dp, top = 20.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.titleLarge
                    )
                    LazyColumn(modifier = Modifier.padding(bottom = 12.dp)) {
                        // Each RadioButton is marked when its text equals the current label, so
                        // two equal labels would both show as chosen. Choosing one sets
                        // selectedItem to that index, calls onSelectionChanged with it and closes
                        // the dialog. The index from itemsIndexed decides what is reported, not
                        // the text passed back.
                        itemsIndexed(optionsList) { index, item ->
                            RadioButton(
                                enabled = enabled,
                                text = item,
                                selectedValue = optionsList[selectedItem.value],
                                onClickListener = {
                                    selectedItem.value = index
                                    onSelectionChanged(index)
                                    expanded.value = false
                                }
                            )
                        }
                    }

                    if (!enabled && !MoApplication.user.isPremium) {
                        Text(
                            text = stringResource(R.string.premium_only),
                            modifier = Modifier.padding(start = 28.dp, bottom = 20.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * A full-width radio row with a label. Its inner RadioButton call resolves to the material3
 * composable because the parameters differ. The row is selected when text equals selectedValue,
 * and it reports a choice by calling onClickListener with text.
 */
@Composable
fun RadioButton(
    enabled: Boolean,
    text: String,
    selectedValue: String,
    onClickListener: (String) -> Unit
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = (text == selectedValue),
                onClick = remember(context, enabled, onClickListener, text) {
                    {
                        // The click sound plays on every tap, but the listener is called only when
                        // enabled, so a disabled option clicks without changing anything.
                        playDefaultClickSound(context)
                        if (enabled) {
                            onClickListener(text)
                        }
                    }
                }
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The material RadioButton sends its own clicks straight to the listener without the
        // sound; when enabled is false, it takes no clicks.
        RadioButton(selected = (text == selectedValue),
            onClick = remember(onClickListener, text) { { onClickListener(text) } },
            modifier = Modifier.padding(start = 16.dp),
            enabled = enabled)
        // The label is drawn at DisabledContentAlpha when disabled, matching the other rows.
        Text(
            text = text,
            color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(
                alpha = DisabledContentAlpha
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Section title above a group of settings.
 */
@Composable
fun SettingHeaderText(text: String) {
    // Primary-coloured titleSmall with 20dp of space above and 6dp below, so the title sits closer
    // to the rows it heads.
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * A row that leads to another screen: icon badge, title and a chevron.
 */
@Composable
fun NavigationListItem(
    leadingIcon: ImageVector,
    title: Int,
    onClick: () -> Unit
) {
    ElevatedSettingCard(enabled = true, useCard = true, containerColor = MaterialTheme.colorScheme.primary) {
        // Unlike the other rows, clickable comes before padding, so the ripple covers the full
        // card width. onClick is passed straight through with no click sound added here, and title
        // is a string resource id resolved with stringResource.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingIconBadge(icon = leadingIcon, enabled = true)
            Text(
                text = stringResource(title),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
    }
}
