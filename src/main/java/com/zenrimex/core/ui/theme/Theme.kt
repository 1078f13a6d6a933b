/*
 * Chooses a Material 3 color scheme and a dark flag, then wraps content in MaterialTheme with
 * them. In preview or edit mode only the system dark setting counts. Otherwise the dark flag comes
 * from forceDark, then the stored int preference, then the system setting. The scheme is chosen by
 * the same preference, with dynamic colors on Android 12+ when requested. The dark flag is also
 * given to children through LocalAppDarkTheme and stored in MoApplication.isDarkTheme, and the
 * window's system bars are restyled after each composition.
 */
package com.zenrimex.core.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication

/**
 * Private role colors used only by DarkColorScheme below; the remaining roles come from shared
 * values such as techCyan and darkBackground.
 */
private val DarkPrimaryContainer = Color(0xff003545)
private val DarkOnPrimaryContainer = Color(0xffb7f3ff)
private val DarkInversePrimary = Color(0xff006d89)
private val DarkOnSecondary = Color(0xff001a3d)
private val DarkSecondaryContainer = Color(0xff0b2a66)
private val DarkOnSecondaryContainer = Color(0xffd9e2ff)
private val DarkOnTertiary = Color(0xff002118)
private val DarkTertiaryContainer = Color(0xff0a3a2e)
private val DarkOnTertiaryContainer = Color(0xffb9ffe9)
private val DarkOnError = Color(0xffffffff)
private val DarkErrorContainer = Color(0xff5a1018)
private val DarkOnErrorContainer = Color(0xffffdada)
private val DarkOnSurfaceVariant = Color(0xffb9c7e4)
private val DarkOutline = Color(0xff3b4a66)
private val DarkOutlineVariant = Color(0xff243247)
private val DarkScrim = Color(0xff00040a)
private val DarkInverseSurface = Color(0xffe6f4ff)
private val DarkInverseOnSurface = Color(0xff0b1526)
/**
 * Fixed dark palette, used when dynamicColor is off or the device is older than API 31; onSurface
 * reuses darkOnBackground so text looks the same on surfaces and background.
 */
val DarkColorScheme = darkColorScheme(
    primary = techCyan,
    onPrimary = darkOnPrimary,
    primaryContainer = DarkPrimaryContainer,
    onPrimaryContainer = DarkOnPrimaryContainer,
    inversePrimary = DarkInversePrimary,
    secondary = techViolet,
    onSecondary = DarkOnSecondary,
    secondaryContainer = DarkSecondaryContainer,
    onSecondaryContainer = DarkOnSecondaryContainer,
    tertiary = techAqua,
    onTertiary = DarkOnTertiary,
    tertiaryContainer = DarkTertiaryContainer,
    onTertiaryContainer = DarkOnTertiaryContainer,
    background = darkBackground,
    onBackground = darkOnBackground,
    surface = darkSurface,
    onSurface = darkOnBackground,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,
    inverseSurface = DarkInverseSurface,
    inverseOnSurface = DarkInverseOnSurface,
    error = techError,
    onError = DarkOnError,
    errorContainer = DarkErrorContainer,
    onErrorContainer = DarkOnErrorContainer,
    outline = DarkOutline,
    outlineVariant = DarkOutlineVariant,
    scrim = DarkScrim,
)


/**
 * Private role colors used only by LightColorScheme below.
 */
private val LightPrimary = Color(0xff0057d6)
private val LightOnPrimary = Color(0xffffffff)
private val LightPrimaryContainer = Color(0xffd7e3ff)
private val LightOnPrimaryContainer = Color(0xff001a3d)
private val LightInversePrimary = Color(0xff00e5ff)
private val LightOnSecondary = Color(0xff003541)
private val LightSecondaryContainer = Color(0xffb5f3ff)
private val LightOnSecondaryContainer = Color(0xff002029)
private val LightOnTertiary = Color(0xff00382b)
private val LightTertiaryContainer = Color(0xffb9ffe9)
private val LightOnTertiaryContainer = Color(0xff002118)
private val LightOnError = Color(0xffffffff)
private val LightOnErrorContainer = Color(0xff2b0008)
private val LightOnSurfaceVariant = Color(0xff3e4a63)
private val LightOutline = Color(0xff6a7895)
private val LightOutlineVariant = Color(0xffb7c6e6)
private val LightScrim = Color(0xff000000)
private val LightInverseSurface = Color(0xff0d1420)
private val LightInverseOnSurface = Color(0xffe6f4ff)

/**
 * Fixed light palette; techCyan is the secondary color here but the primary in the dark palette,
 * and errorContainer takes the shared techErrorContainer.
 */
val LightColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = LightOnPrimary,
    primaryContainer = LightPrimaryContainer,
    onPrimaryContainer = LightOnPrimaryContainer,
    inversePrimary = LightInversePrimary,
    secondary = techCyan,
    onSecondary = LightOnSecondary,
    secondaryContainer = LightSecondaryContainer,
    onSecondaryContainer = LightOnSecondaryContainer,
    tertiary = techAqua,
    onTertiary = LightOnTertiary,
    tertiaryContainer = LightTertiaryContainer,
    onTertiaryContainer = LightOnTertiaryContainer,
    background = lightBackground,
    onBackground = lightOnBackground,
    surface = lightSurface,
    onSurface = lightOnBackground,
    surfaceVariant = lightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceVariant,
    inverseSurface = LightInverseSurface,
    inverseOnSurface = LightInverseOnSurface,
    error = techError,
    onError = LightOnError,
    errorContainer = techErrorContainer,
    onErrorContainer = LightOnErrorContainer,
    outline = LightOutline,
    outlineVariant = LightOutlineVariant,
    scrim = LightScrim,
)


/**
 * A non-null forceDark overrides both the stored preference and the system setting, and
 * dynamicColor only has an effect on API 31 (S) and above.
 */
@Composable
fun PCRemoteAndroidTheme(

    dynamicColor: Boolean = false,
    forceDark: Boolean? = null,
    content: @Composable () -> Unit
) {
    // Layout Preview: theme from system only.
    if (LocalInspectionMode.current || LocalView.current.isInEditMode) {
        // The preview path ignores dynamicColor and forceDark and never touches SharedPreferences
        // or the Activity.
        val colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme
        // Provide current system dark state via LocalAppDarkTheme so hierarchy
        // colorScheme selection works correctly in preview.
        val previewIsDark = isSystemInDarkTheme()
        CompositionLocalProvider(LocalAppDarkTheme provides previewIsDark) {
            MaterialTheme(
                colorScheme = colorScheme,
                typography = Typography,
                content = content
            )
        }
        // Returning here keeps preview rendering away from the preference read and the window side
        // effect below.
        return
    }

    val context = LocalContext.current
    // Used only when forceDark is null and the preference is neither 1 nor 2.
    val defaultDark = isSystemInDarkTheme()
    // Preference may be 1 (light), 2 (dark), or anything else (follow system).
    // Fall back to 2 (dark) on any read failure.
    val pref = try {
        // Read again on every recomposition; the default of 2 makes a fresh install start dark.
        PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("theme_preference", 2)
    } catch (_: Throwable) { 2 }
    // Example: forceDark null, pref 3, system dark gives true; forceDark false with pref 2 gives
    // false.
    val darkTheme = forceDark ?: when (pref) {
        1 -> false
        2 -> true
        else -> defaultDark
    }
    // Wrapped so a failure in MoApplication never blocks the color scheme from applying.
    try { MoApplication.isDarkTheme = darkTheme } catch (_: Throwable) {}
    // An explicit forceDark bypasses the pref-specific branches so a stored
    // pref=1 or pref=2 can't override it.
    val effectivePref = if (forceDark != null) 0 else pref
    // Example: forceDark true with a stored pref of 1; without the remap to 0, branch 1 would
    // choose a light scheme while darkTheme is true.
    val colorScheme = when (effectivePref) {
        1 -> {
            // Dynamic schemes need API 31 (S); on older devices the fixed palette is used.
            if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                dynamicLightColorScheme(context) else LightColorScheme
        }
        2 -> {
            if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                dynamicDarkColorScheme(context) else DarkColorScheme
        }
        else -> {
            // Follow system preference, or the explicit forceDark value.
            when {
                // Dynamic color is checked first, so on API 31+ it replaces both fixed palettes.
                dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                darkTheme -> DarkColorScheme
                else -> LightColorScheme
            }
        }
    }
    // Null if the context chain holds no Activity, or the Activity is not a ComponentActivity; in
    // that case the system bars are left alone.
    val activity = context.findActivity() as? ComponentActivity
    // Scrim used behind light system bars.
    val scrimColor = Color(0x55000000) // ~33% black
    // Converted once here so the side effect only reuses the ARGB int.
    val scrimArgb = scrimColor.toArgb()
    // SideEffect runs after every successful composition, so the bar styles track theme changes.
    SideEffect {
        // Both bars take the scheme background; light styles also get scrimArgb as the darker
        // scrim that SystemBarStyle.light applies where bar icons cannot be darkened.
        activity?.enableEdgeToEdge(
            statusBarStyle = if (darkTheme)
                SystemBarStyle.dark(colorScheme.background.toArgb())
            else
                SystemBarStyle.light(colorScheme.background.toArgb(), scrimArgb),
            navigationBarStyle = if (darkTheme)
                SystemBarStyle.dark(colorScheme.background.toArgb())
            else
                SystemBarStyle.light(colorScheme.background.toArgb(), scrimArgb)
        )
    }

    // Provide darkTheme to the composition tree so children
    // can select the hierarchy colorScheme without depending on resource qualifiers.
    CompositionLocalProvider(LocalAppDarkTheme provides darkTheme) {
        // Inside the provider, so content sees both LocalAppDarkTheme and the matching
        // MaterialTheme colors.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}

/** Walk up the [Context.getBaseContext] chain to find the hosting [Activity]. */
private fun Context.findActivity(): Activity? {
    // Example: a ContextThemeWrapper around an Activity unwraps in one step, while an Application
    // context unwraps to a base context that is not a wrapper and returns null.
    var ctx: Context = this
    while (ctx !is Activity) {
        if (ctx !is ContextWrapper) return null
        ctx = ctx.baseContext
    }
    return ctx
}
