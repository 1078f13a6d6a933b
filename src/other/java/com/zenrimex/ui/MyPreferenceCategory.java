/*
 * Builds a preference category whose title text takes the Colors.category_title color after the
 * normal binding.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;

import com.zenrimex.core.Colors;

public class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(Context context) {
        super(context);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(androidx.preference.l holder) {
        super.onBindViewHolder(holder);
        // Runs after super so this color overrides what binding set. The bound view must hold a
        // TextView under android.R.id.title, or the cast or the setTextColor call throws.
        TextView titleTxt=(TextView) holder.b_4.findViewById(android.R.id.title);
        titleTxt.setTextColor(androidx.core.content.b_2.c(this.i(),Colors.category_title));
    }

}
