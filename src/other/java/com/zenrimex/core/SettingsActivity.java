/*
 * A settings screen that initialises ByteCodec with this activity, applies the settings theme,
 * installs the toolbar as its action bar and places a SettingsFragment in the settings container.
 * Choosing the home item finishes the activity.
 */
package com.zenrimex.core;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import lib.common.codec.ByteCodec;

import com.zenrimex.ui.SettingsFragment;

public final class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ByteCodec.init(this);
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // and toolbar pick it up.
        setTheme(StyleIds.settings_theme);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_settings);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.r(true);
            supportActionBar.t(DrawableRes.ic_home_up);
        }
        // Uses replace on the platform fragment manager, so the container holds exactly one
        // SettingsFragment after each onCreate.
        getFragmentManager().beginTransaction().replace(ViewIds.settings_container, SettingsFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
