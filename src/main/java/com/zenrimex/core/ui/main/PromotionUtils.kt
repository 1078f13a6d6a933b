package com.zenrimex.core.ui.main

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.zenrimex.core.MoApplication

/**
 * Leads a user who hit a free-plan limit to the premium purchase page.
 */
object PromotionUtils {
    /**
     * Shows why premium is offered ([promotionTextRes], then [hintTextRes]) and opens the ads
     * manager's purchase page.
     */
    fun openPromotionPage(context: Context, @StringRes promotionTextRes: Int, @StringRes hintTextRes: Int) {
        Toast.makeText(
            context,
            context.getString(promotionTextRes) + "\n" + context.getString(hintTextRes),
            Toast.LENGTH_LONG
        ).show()
        MoApplication.adsManager?.showIAPPage(context)
    }
}
