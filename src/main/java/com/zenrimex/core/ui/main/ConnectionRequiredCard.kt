/*
 * Shows a centered card saying a connection is needed. It has a pulsing glowing icon, a title, an
 * optional detail line and one action button. Both panel gradients and the icon halo derive from
 * the tint colour. An infinite transition drives the halo's alpha, and button clicks go straight
 * to onAction. Parameter defaults are resolved during composition: the button label comes from a
 * string resource and the tint from the theme's error colour.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes

@Composable
fun ConnectionRequiredCard(
    modifier: Modifier = Modifier,
    title: String,
    detail: String? = null,
    actionText: String = stringResource(R.string.main_button_connect),
    onAction: () -> Unit,
    icon: ImageVector = Icons.Rounded.LinkOff,
    tint: Color = MaterialTheme.colorScheme.error
) {
    rememberSciFiPanelBrushes()
    val transition = rememberInfiniteTransition(label = "connection")
    // The halo alpha moves from 0.15 to 0.35 over 2000 ms with FastOutSlowIn easing. Reverse mode
    // then brings it back down, so one full pulse takes 4 seconds.
    val iconGlow by transition.animateFloat(
        initialValue = 0.15f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "iconGlow"
    )

    // The fill fades from 8% to 3% tint alpha, while the border below uses 35% to 12%. This makes
    // the edge read more strongly than the background. Both brushes are rebuilt on each
    // recomposition from tint alone.
    val errorBrush = Brush.linearGradient(
        colors = listOf(
            tint.copy(alpha = 0.08f),
            tint.copy(alpha = 0.03f)
        )
    )
    val errorBorderBrush = Brush.linearGradient(
        colors = listOf(
            tint.copy(alpha = 0.35f),
            tint.copy(alpha = 0.12f)
        )
    )

    SciFiPanel(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 28.dp),
        backgroundBrush = errorBrush,
        borderBrush = errorBorderBrush
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(56.dp),
                contentAlignment = Alignment.Center
            ) {
                // iconGlow is read only inside this draw lambda, so the animation invalidates
                // drawing rather than recomposing the card. The circle has the default radius of
                // half the 56dp box (28dp), but the gradient radius is 0.7 × 56 = 39.2dp. The
                // circle's edge therefore sits about 71% along the gradient and keeps roughly 29%
                // of the current glow alpha.
                Canvas(modifier = Modifier.matchParentSize()) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                tint.copy(alpha = iconGlow),
                                Color.Transparent
                            ),
                            radius = size.minDimension * 0.7f
                        )
                    )
                }
                // contentDescription is null, so the icon is treated as decorative and the title
                // text carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = tint.copy(alpha = 0.85f)
                )
            }
            // This adds to the column's 6dp spacedBy gap, giving 6 + 4 + 6 = 16dp between the icon
            // box and the title.
            Spacer(Modifier.height(4.dp))
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.sp
                )
            )
            // A null or blank detail omits the Text entirely, so neither an empty row nor its
            // extra 6dp gap appears.
            if (!detail.isNullOrBlank()) {
                Text(
                    text = detail,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall.copy(
                        letterSpacing = 0.2.sp,
                        lineHeight = 18.sp
                    )
                )
            }
            // With the spacedBy gaps this leaves 22dp above the button, separating the action from
            // the text.
            Spacer(Modifier.height(10.dp))
            // The container uses the theme's primary colour rather than tint, so the action stays
            // distinct from the error-tinted panel.
            Button(
                onClick = onAction,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 12.dp)
            ) {
                Text(
                    text = actionText,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.4.sp
                    )
                )
            }
        }
    }
}
