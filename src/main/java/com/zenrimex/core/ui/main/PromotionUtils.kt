package com.zenrimex.core.ui.main

import android.content.Context
import android.widget.Toast
import com.zenrimex.core.MoApplication

/**
 * Shows why premium is offered (the two texts) and opens the premium sheet that the main screen
 * shows while MoApplication.showPremiumFeatureDialog is set.
 */
object PromotionUtils {
    fun openPromotionPage(context: Context, promotionTextId: Int, infoTextId: Int) {
        Toast.makeText(
            context,
            context.getString(promotionTextId) + "\n" + context.getString(infoTextId),
            Toast.LENGTH_LONG
        ).show()
        MoApplication.showPremiumFeatureDialog = true
    }
}
