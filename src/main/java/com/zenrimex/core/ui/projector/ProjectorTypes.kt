/*
 * Lists the projection kinds on offer, each pairing a string resource title with a drawable icon.
 */
package com.zenrimex.core.ui.projector

import com.zenrimex.core.R

enum class ProjectorTypes(val title: Int, val icon: Int) {
    Screen(R.string.screen, R.drawable.baseline_smartphone_24),
    Picture(R.string.picture, R.drawable.baseline_image_24),
    Video(R.string.video, R.drawable.baseline_videocam_24)
}
