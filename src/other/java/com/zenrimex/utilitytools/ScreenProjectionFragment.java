/*
 * Controls screen projection from one tab. It binds to ScreenProjectorService when created. When
 * the switch is pressed, it asks for screen capture permission, and on approval it stores the
 * result and starts the service. ProjectionStateCallback then reads resultCode, resultData,
 * effectRatio and projectorService from this fragment, which is why those fields are
 * package-visible. The effect ratio is read again from shared preferences each time the controls
 * are set up.
 */
package com.zenrimex.utilitytools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.zenrimex.core.Config;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.ui.main.MainActivity;
import com.zenrimex.network.ConnectionMaintainService;

public final class ScreenProjectionFragment extends Fragment {
    /**
     * These hold the result code and data of the capture permission request, and onActivityResult
     * sets them together.
     */
    int resultCode;
    Intent resultData;
    ScreenProjectorService projectorService;
    /**
     * This scale is passed to startProjection: 1.0 for high, 0.5 for medium, 0.25 for low, or a
     * stored custom value.
     */
    float effectRatio = 1.0F;
    /**
     * This is true only when bindService reported success, and unbindProjectorService checks it
     * before unbinding.
     */
    private boolean serviceBound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenProjectorService.ProjectorBinder binder =
                    service instanceof ScreenProjectorService.ProjectorBinder
                            ? (ScreenProjectorService.ProjectorBinder) service
                            : null;
            // A binder of any other type leaves the service null, so the controls show the start
            // icon and clicks do nothing.
            projectorService = binder != null ? binder.getService() : null;
            if (projectorService != null) {
                projectorService.setProjectorStateListener(new ProjectionStateCallback(ScreenProjectionFragment.this));
            }
            // The controls are set up again here because onCreateView may have run before the
            // binding, when the icon could not yet show an active encoder. If there is no view
            // yet, this call does nothing.
            setupControls(getView());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            projectorService = null;
        }
    };

    private void applyEffectPreference(SharedPreferences prefs, String stringValue) {
        // Any value not listed leaves effectRatio unchanged. For example, "medium" sets it to 0.5
        // and "low" sets it to 0.25.
        switch (stringValue) {
            case "high":
                effectRatio = 1.0F;
                break;
            case "medium":
                effectRatio = 0.5F;
                break;
            case "low":
                effectRatio = 0.25F;
                break;
            case "customize":
                // Only VIP users get the stored custom ratio. Others fall back to 1.0 even when
                // customize is selected.
                if (Config.INSTANCE.isVIP(getContext())) {
                    effectRatio = prefs.getFloat("screenshare_effect_imgratio", 1.0F);
                } else {
                    effectRatio = 1.0F;
                }
                break;
            default:
                break;
        }
    }

    private void bindProjectorService() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(
                context,
                ScreenProjectorService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The return value records
        // whether an unbind is needed later.
        serviceBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The unbind is skipped when the bind did not succeed.
     */
    private void unbindProjectorService() {
        if (serviceBound) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            context.unbindService(connection);
            serviceBound = false;
            // Clearing the reference keeps later clicks from reaching a service that is no longer
            // bound.
            projectorService = null;
        }
    }

    private void setupControls(View view) {
        if (view != null) {
            ImageButton imageButton = view.findViewById(ViewIds.projection_switch);
            Button btnEffect = view.findViewById(ViewIds.effect_button);

            imageButton.setEnabled(true);
            // The icon shows the encoder state at the time of setup. It is refreshed again by the
            // state callback.
            int stateResId =
                    projectorService != null && projectorService.isEncoderActive()
                            ? DrawableRes.ic_projection_stop
                            : DrawableRes.ic_projection_start;
            imageButton.setImageResource(stateResId);

            imageButton.setOnClickListener(event -> {
                // With no connection, the host shakes if it is a MainActivity, and projection is
                // not started.
                if (!ConnectionMaintainService.Companion.isConnected()) {
                    Activity hostActivity = getActivity();
                    MainActivity activity = hostActivity instanceof MainActivity ? (MainActivity) hostActivity : null;
                    if (activity != null) {
                        activity.animateShake();
                    }

                } else {
                    ScreenProjectorService service = projectorService;
                    if (service != null) {
                        // A running encoder is stopped. The indicator stays visible until
                        // onStopped hides it.
                        if (service.isEncoderActive()) {
                            setIndicatorVisible(true);
                            service.stopProjection();
                        } else {
                            MediaProjectionManager mediaProjectionManager = service.getProjectionManager();
                            if (mediaProjectionManager != null) {
                                // Request code 1 is the value that onActivityResult checks for.
                                startActivityForResult(
                                        mediaProjectionManager.createScreenCaptureIntent(),
                                        1
                                );
                            }
                        }
                    }
                }

            });
            SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // With the default "high", an unset preference gives a ratio of 1.0 and button text
            // ending in ": high".
            String effectVal = settingsPrefs.getString("screenshare_effect_list_preference", "high");
            applyEffectPreference(settingsPrefs, effectVal);

            btnEffect.setText(getString(StringIds.projection_effect) + ": " + effectVal);
        }
    }

    void setIndicatorVisible(boolean visible) {
        View mySelfView = getView();
        View imageView = mySelfView != null ? mySelfView.findViewById(ViewIds.progress_indicator) : null;
        if (imageView != null) {
            // GONE is used instead of INVISIBLE, so the hidden indicator takes up no layout space.
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding here and unbinding in onDestroy keeps the connection alive when the view is
        // destroyed and recreated.
        bindProjectorService();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_screen_projection, container, false);
        setupControls(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindProjectorService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                // On denial, resultData stays as it was and the service is not started.
                Toast.makeText(getActivity(), StringIds.projection_permission_denied, Toast.LENGTH_SHORT).show();
                return;
            }

            // ProjectionStateCallback hides this indicator once the start result arrives.
            setIndicatorVisible(true);
            this.resultCode = resultCode;
            resultData = data;
            Intent service = new Intent(getContext(), ScreenProjectorService.class);
            // From API 26 the service must be started with startForegroundService, after which it
            // has to call startForeground itself. ProjectionStateCallback.onServiceReady then uses
            // the stored data to start projection.
            if (Build.VERSION.SDK_INT >= 26) {
                Context context = getContext();
                if (context != null) {
                    context.startForegroundService(service);
                }
            } else {
                Context context = getContext();
                if (context != null) {
                    context.startService(service);
                }
            }
        }
    }
}
