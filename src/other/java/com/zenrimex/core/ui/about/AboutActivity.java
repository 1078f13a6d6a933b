/*
 * Shows the about screen in its own activity, with a toolbar taken from the layout, and closes
 * when the home item is selected.
 */
package com.zenrimex.core.ui.about;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.a;
import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;

import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;

public final class AboutActivity extends e_2 {
    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(StyleIds.AboutTheme);
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_about);
        O((Toolbar) findViewById(ViewIds.toolbar));
        a actionBar = G();
        if (actionBar != null) {
            actionBar.r(true);
        }
        a actionBar2 = G();
        if (actionBar2 != null) {
            actionBar2.t(DrawableRes.ic_home_up);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes the activity, and the event is still passed on to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
