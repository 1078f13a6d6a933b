/*
 * Holds login-screen UI fragments as composable lambdas stored in the properties of a single
 * object, so each lambda instance is created once when the object initialises and is reused
 * wherever it is passed. Many are shaped as slot content for Material3 components: titles and
 * icons for a top app bar, labels and icons for text fields, RowScope content for buttons, and a
 * title and progress slot keyed on LoginPhase. Later members build on earlier ones by reading
 * these properties. The preview members feed fixed LoginUiState values into LoginPreviewContent,
 * and some wrap that in a background Surface.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrimex.core.R

object ComposableSingletonsLoginActivity {
    /**
     * JvmField exposes each property as a public static field on the object's class with no
     * getter, so every caller reads the same stored lambda instance.
     */
    @JvmField
    val loginTitleText: @Composable (() -> Unit) = {
        Text(
            text = stringResource(id = R.string.title_activity_login),
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
        )
    }

    /**
     * The contentDescription comes from string resources, so screen readers announce the back
     * action in the current locale.
     */
    @JvmField
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.back)
        )
    }

    /**
     * A no-op slot, which gives a parameter that expects composable content something to call
     * while drawing nothing.
     */
    @JvmField
    val emptyContent: @Composable (() -> Unit) = { }

    /**
     * The AnimatedContentScope receiver lets this lambda serve as AnimatedContent content keyed on
     * LoginPhase, with each target phase getting its own title text.
     */
    @JvmField
    val phaseTitle: @Composable AnimatedContentScope.(LoginPhase) -> Unit = { phase ->
        val title = when (phase) {
            // The when is used as a value, so every LoginPhase needs a branch, and a phase added
            // to that type must get one here or this stops compiling.
            LoginPhase.Idle -> stringResource(id = R.string.title_activity_login)
            // Loading and Success resolve to the same sign_in string, so a change between those
            // two phases shows no change in wording.
            LoginPhase.Loading -> stringResource(id = R.string.sign_in)
            LoginPhase.Success -> stringResource(id = R.string.sign_in)
            // Only the phase reaches this slot, so an Error always shows the generic login_failed
            // text, not the message held in the UI state.
            LoginPhase.Error -> stringResource(id = R.string.login_failed)
        }
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.3).sp
            )
        )
    }

    /**
     * Unlike phaseTitle, this takes no AnimatedContentScope receiver and is called as an ordinary
     * composable with the current phase.
     */
    @JvmField
    val phaseProgress: @Composable (LoginPhase) -> Unit = { phase ->
        if (phase == LoginPhase.Loading) {
            // No progress value is passed, so the bar is indeterminate and keeps animating for as
            // long as the phase stays Loading.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // Every other phase emits a zero-height Spacer, so the slot still places a node but
            // takes no vertical room.
            Spacer(modifier = Modifier.height(0.dp))
        }
    }

    @JvmField
    val emailLabelText: @Composable (() -> Unit) = {
        Text(text = stringResource(id = R.string.prompt_email))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    @JvmField
    val personIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Filled.Person, contentDescription = null)
    }

    @JvmField
    val passwordLabelText: @Composable (() -> Unit) = {
        Text(text = stringResource(id = R.string.prompt_password))
    }

    @JvmField
    val shieldIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Filled.Shield, contentDescription = null)
    }

    /**
     * The icon is centred in its box, which keeps it in the middle of the circular Surface that
     * privacyPolicyRow passes it to.
     */
    @JvmField
    val privacyShieldBadge: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * The row lays out three children: a circular badge, a text column and a check icon, with a
     * 10dp gap between each.
     */
    @JvmField
    val privacyPolicyRow: @Composable (() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 34dp circle is filled with the primary colour at 12% alpha, which gives a tinted
            // disc behind the opaque primary-coloured shield.
            Surface(
                modifier = Modifier.size(34.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                content = ComposableSingletonsLoginActivity.privacyShieldBadge
            )
            // weight(1f) gives the column all the width the fixed children leave, which pushes the
            // check icon to the end. For example, a 360dp row minus 28dp padding, the 34dp badge,
            // the 24dp icon and two 10dp gaps leaves 254dp for the text.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(id = R.string.privacy_policy),
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
                )
                // The subtitle copies bodySmall with the onSurfaceVariant colour, so it reads with
                // lower emphasis than the title line above.
                Text(
                    text = stringResource(id = R.string.tap_to_view),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = Color(0xFF2EE59D)
            )
        }
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this text and
     * the two below can be passed directly as button content.
     */
    @JvmField
    val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }

    @JvmField
    val registerText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_register),
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
        )
    }

    /**
     * The theme's error colour sets this action apart from the register and cancel labels.
     */
    @JvmField
    val deleteAccountText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.delete_account),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * Builds the same ArrowBack icon and description as backIcon, but as a separate lambda
     * instance.
     */
    @JvmField
    val otherBackIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.back)
        )
    }

    /**
     * backButton is declared further down, but it is only read when this lambda runs, after
     * the object has finished initialising. If it were read directly in an initializer above its
     * own declaration, it would still be null at that point.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @JvmField
    val topAppBarPreview: @Composable (() -> Unit) = {
        TopAppBar(
            title = ComposableSingletonsLoginActivity.loginTitleText,
            navigationIcon = ComposableSingletonsLoginActivity.backButton
        )
    }

    /**
     * remember keeps one no-op lambda across recompositions, so onClick stays the same instance
     * between recompositions; clicking the button does nothing.
     */
    @JvmField
    val backButton: @Composable (() -> Unit) = {
        IconButton(onClick = remember { {} }) {
            // The icon comes from backIcon, so this button shares its ArrowBack image and
            // localized description.
            ComposableSingletonsLoginActivity.backIcon.invoke()
        }
    }

    /**
     * Shows the same text as loginTitleText, but in the smaller titleMedium style.
     */
    @JvmField
    val loginTitleMediumText: @Composable (() -> Unit) = {
        Text(
            text = stringResource(id = R.string.title_activity_login),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }

    /**
     * Both callbacks are remembered no-ops, so the bottom actions render but tapping them has no
     * effect.
     */
    @JvmField
    val bottomActionsPreview: @Composable (() -> Unit) = {
        LoginBottomActions(
            onRegister = remember { {} },
            onDeleteAccount = remember { {} }
        )
    }

    /**
     * Preview of the idle state: no message, submission disabled.
     */
    @JvmField
    val idlePreview: @Composable (() -> Unit) = {
        LoginPreviewContent(
            previewModel = LoginPreviewModel(
                uiState = LoginUiState(
                    phase = LoginPhase.Idle,
                    message = null,
                    canSubmit = false
                )
            )
        )
    }

    /**
     * The Surface paints the theme background behind the idle preview and sets a matching content
     * colour for its children.
     */
    @JvmField
    val idlePreviewOnSurface: @Composable (() -> Unit) = {
        Surface(
            color = MaterialTheme.colorScheme.background,
            content = ComposableSingletonsLoginActivity.idlePreview
        )
    }

    /**
     * The Error phase comes with a fixed non-null message and submission disabled, so this preview
     * exercises the message path that idlePreview leaves empty.
     */
    @JvmField
    val errorPreview: @Composable (() -> Unit) = {
        LoginPreviewContent(
            previewModel = LoginPreviewModel(
                uiState = LoginUiState(
                    phase = LoginPhase.Error,
                    message = "Invalid credentials",
                    canSubmit = false
                )
            )
        )
    }

    /**
     * Wraps errorPreview the same way idlePreviewOnSurface wraps idlePreview.
     */
    @JvmField
    val errorPreviewOnSurface: @Composable (() -> Unit) = {
        Surface(
            color = MaterialTheme.colorScheme.background,
            content = ComposableSingletonsLoginActivity.errorPreview
        )
    }
}
