/*
 * A TextureView that takes only a Context and adds nothing further.
 */
package com.zenrimex.core.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.view.TextureView

@SuppressLint("ViewConstructor")
class VideoTextureView(context: Context) : TextureView(context)
