/*
 * Shows a full-screen layout of on-screen controls and can also import a layout file shared to the
 * app. onCreate works out a layout source in one of two ways. An ACTION_VIEW intent is validated,
 * copied into the layout directory and re-read for its orientation. Otherwise the source comes
 * from the layoutPath, assetName and orientation extras. The container in the binding then loads
 * that layout, and dispatchKeyEvent sends hardware keys to its matching physical buttons. A
 * Handler defers hiding the system bars, first by 100 ms and then by a further 300 ms.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.preference.PreferenceManager;

import lib.common.input.DeviceAxis;
import lib.common.utils.FileUtils;

import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MPhysicalButton;
import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.databinding.ActivityCustomizedLayoutBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public final class CustomizedLayoutActivity extends AppCompatActivity {

    /**
     * Only instance of the empty nested class, whose constructor is private.
     */
    public static final Companion Companion = new Companion();

    /**
     * Assigned only at the end of onCreate, so dispatchKeyEvent and the hide runnable rely on
     * onCreate having finished.
     */
    private ActivityCustomizedLayoutBinding binding;

    /**
     * Second stage of the hide chain: delayHide posts this, and it posts hideRunnable, so the bars
     * hide about 400 ms after the first call.
     */
    private final Runnable rescheduleRunnable = () -> scheduleHide();

    /**
     * Created on the main thread while the activity is built, so its runnables run on the UI
     * thread where view flags may be changed.
     */
    private final Handler hideHandler = new Handler();
    /**
     * IMMERSIVE_STICKY lets a swipe show the bars for a moment and then hide them again without
     * resetting these flags.
     */
    private final Runnable hideRunnable = () -> {
        // Delayed removal of status and navigation bar
        binding.controls.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    };

    /**
     * Schedules hiding the system UI after 300 ms.
     */
    private void scheduleHide() {
        hideHandler.postDelayed(hideRunnable, 300L);
    }

    /**
     * Removing a pending rescheduleRunnable first means repeated calls within 100 ms lead to a
     * single 300 ms hide being scheduled.
     */
    public void delayHide() {
        Log.e("ds", "delayedHide");
        hideHandler.removeCallbacks(rescheduleRunnable);
        hideHandler.postDelayed(rescheduleRunnable, 100L);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        MRatioLayoutContainer controls = binding.controls;
        if (controls == null) {
            return super.dispatchKeyEvent(event);
        }
        MPhysicalButton target = null;
        // The first button whose key code matches wins, so any later buttons bound to the same key
        // are ignored.
        for (MPhysicalButton button : controls.getMPhysicalButtonList()) {
            if (button.getKeyCode() == event.getKeyCode()) {
                target = button;
                break;
            }
        }
        if (target != null) {
            List<DeviceAxis> inputs = null;
            // Only down and up map to inputs; any other action leaves inputs null and goes to the
            // default handling.
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    inputs = target.getDownInputs();
                    break;
                case KeyEvent.ACTION_UP:
                    inputs = target.getUpInputs();
                    break;
            }
            // Returning true consumes the key so the system does not act on it as well; a button
            // with no inputs for this action does not.
            if (inputs != null) {
                target.sendInputs(inputs);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is created with the fullscreen
        // style.
        setTheme(StyleIds.FullscreenTheme);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        String layoutPath = null;
        String assetName = null;
        // Stays empty when no extras arrive, and that falls to portrait below.
        String orientation = "";

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        String dataPath = data == null ? null : data.getPath();
        if (action != null && data != null && dataPath != null
                && action.equals(Intent.ACTION_VIEW)) {
            File sharedFile = new File(dataPath);
            FileUtils helper = FileUtils.INSTANCE;

            String sourceSuffixName = helper.getSuffixName(this, data);
            // Only the mlo and mwl suffixes are accepted; anything else ends the activity with a
            // parse-failure toast.
            if (!"mlo".equals(sourceSuffixName) && !"mwl".equals(sourceSuffixName)) {
                Toast.makeText(
                        this,
                        StringIds.layout_file_parse_failed,
                        Toast.LENGTH_LONG
                ).show();
                finish();
                return;
            }
            // An mwl file is kept under the mwl extension and is not shown after import.
            boolean addTemplate = "mwl".equals(sourceSuffixName);
            LayoutRepository repository = LayoutRepository.INSTANCE;
            // The URI path is treated as a file path, so a file already in the layout directory is
            // rejected rather than copied onto itself.
            if (repository.getLayoutDir(this).getPath().equals(sharedFile.getParent())) {
                Toast.makeText(
                        this,
                        StringIds.already_in_instack,
                        Toast.LENGTH_LONG
                ).show();
                finish();
                return;
            }
            try {
                // This first parse only validates the shared content; its result is discarded and
                // a failure aborts before anything is copied.
                InputStream stream = getContentResolver().openInputStream(data);
                if (stream != null) {
                    repository.loadLayoutInfo(this, sharedFile, stream);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(
                        this,
                        StringIds.layout_file_parse_failed,
                        Toast.LENGTH_LONG
                ).show();
                finish();
                return;
            }

            try {
                String originFileName = helper.getFileName(sharedFile);
                String filesDir = repository.getLayoutDirPath(this);

                // The available-name helper picks the target name inside the layout directory from
                // the original name and the chosen extension.
                layoutPath = filesDir + helper.getAvailableFileName(
                        filesDir, originFileName,
                        addTemplate ? "mwl" : "mlo"
                );
                // The content is opened a second time because the first stream was used up by the
                // validating parse.
                InputStream stream = getContentResolver().openInputStream(data);
                if (stream != null) {
                    helper.copyStreamToFile(stream, layoutPath);
                }

                File layoutFile = new File(layoutPath);
                LayoutInfo layoutInfo = repository.loadLayoutInfo(
                        this,
                        layoutFile,
                        new FileInputStream(layoutFile)
                );
                // The orientation comes from the saved copy; a null result leads to portrait
                // below.
                orientation = layoutInfo == null ? null : layoutInfo.getOrientation();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(
                        this,
                        StringIds.layout_file_parse_failed,
                        Toast.LENGTH_LONG
                ).show();
                finish();
                return;
            }

            Toast.makeText(
                    this,
                    StringIds.layout_imported,
                    Toast.LENGTH_LONG
            ).show();


            if (addTemplate)
                finish();
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                layoutPath = extras.getString("layoutPath", null);
                assetName = extras.getString("assetName", null);
                // The orientation extra defaults to landscape only when extras exist but lack it.
                orientation = extras.getString("orientation", "landscape");
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration is on unless the key_vibrate preference has been set to false.
        MControl.Companion.setVibrationEnabled(
                this,
                preferences.getBoolean("key_vibrate", true)
        );

        // Only the exact string landscape selects landscape, so null, empty or portrait all give
        // portrait.
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActivityCustomizedLayoutBinding newBinding = DataBindingUtil.setContentView(
                this,
                LayoutIds.activity_customized_layout
        );

        newBinding.setLifecycleOwner(this);

        try {
            // A file path takes precedence over an asset name; if both are null, no layout is
            // loaded.
            if (layoutPath != null) {
                newBinding.controls.setLayoutFile(layoutPath);
            } else {
                AssetManager assetManager = getAssets();
                if (assetName != null) {
                    newBinding.controls.setLayoutFile(assetManager.open(assetName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message is appended in brackets so that different load errors can be
            // told apart.
            Toast.makeText(
                    this,
                    getText(StringIds.layout_file_parse_failed) + "(" + e.getLocalizedMessage() + ")",
                    Toast.LENGTH_LONG
            ).show();
            finish();
        }
        // The binding is stored even after a load failure, so key handling and hiding still have a
        // container to use.
        binding = newBinding;
    }

    @Override
    protected void onDestroy() {
        FileUtils.INSTANCE.release(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Hide UI first
        delayHide();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
