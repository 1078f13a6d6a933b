/*
 * Draws the ads manager's banner in Compose, asking for it once per manager, inline flag and
 * available width. In a preview a placeholder text is drawn instead. Otherwise the wrapper's view
 * is hosted through AndroidView and resumed and paused with the lifecycle. It is destroyed when it
 * is replaced or leaves composition.
 */
package com.zenrimex.core

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * The ads manager's banner, or nothing when there is no manager or banner; [show] false draws
 * nothing either.
 */
@Composable
fun BannerAdView(modifier: Modifier = Modifier, isInline: Boolean = false, show: Boolean = true) {
    // Returning early also drops any banner shown before, so its dispose effects run and destroy
    // it.
    if (!show) return
    val isInPreview = LocalInspectionMode.current

    if (isInPreview) {
        Box(modifier = Modifier) {
            Text(
                text = "Google Mobile Ads preview banner.",
                modifier = modifier.align(Alignment.Center)
            )
        }
    } else {
        val context = LocalContext.current
        val adsManager = MoApplication.adsManager

        BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
            // max width in Dp
            val widthDp = maxWidth.value.toInt()

            // A new banner is requested only when the manager, inline flag or whole-dp width
            // changes. For example, rotating from 360 to 640 dp makes a second getBanner call, and
            // the old wrapper is destroyed by its effects.
            val adViewWrapper = remember(adsManager, isInline, widthDp) {
                adsManager?.getBanner(context, isInline, widthDp)
            }

            adViewWrapper?.let { wrapper ->
                key(wrapper) {
                    AndroidView(
                        factory = { wrapper.adView },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.5f))
                            .padding(top = 20.dp)
                    )
                }

                // Resumes the banner on each lifecycle resume, and pauses it on pause or when the
                // wrapper changes.
                LifecycleResumeEffect(wrapper) {
                    wrapper.resume()
                    onPauseOrDispose {
                        Log.e("ds", "AdViewWrapperImpl Pausing AdView")
                        wrapper.pause()
                    }
                }

                // Destroys the wrapper only when it is replaced or leaves composition, not on a
                // lifecycle pause.
                DisposableEffect(wrapper) {
                    onDispose {
                        Log.e("ds", "AdViewWrapperImpl Destroying AdView")
                        wrapper.destroy()
                    }
                }
            }
        }
    }
}
