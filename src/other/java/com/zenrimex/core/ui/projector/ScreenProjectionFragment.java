/*
 * Lets the user pick which sources to project (screen, playback audio, microphone), saves those
 * choices, and starts or stops projection with one button. It binds ScreenProjectorService in
 * onCreate and installs a ScreenProjectionCallback on each connection, so service events flow back
 * to these views. Starting may pass through two asynchronous steps, the microphone permission
 * request and the system screen capture consent, each answered through a launcher registered in
 * onCreate. Once they pass, the service is started and the stored consent result is later read
 * back by the callback. The binding is null until onCreateView finishes, and every reader checks
 * for that.
 */
package com.zenrimex.core.ui.projector;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.zenrimex.core.Config;
import com.zenrimex.core.ui.main.MainActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.HintDlg;

import connection.ConnectionInfo;

import res.DrawableIds;
import res.StringIds;

import databinding.ProjectionFragmentBinding;

/** A [Fragment] subclass to handle screen projection. */
public final class ScreenProjectionFragment extends Fragment {

  /**
   * Assigned only at the end of onCreateView; getBinding returns null before then.
   */
  private ProjectionFragmentBinding binding;
  private ScreenProjectorService projectorService;
  /**
   * Filled in handleScreenCaptureResult together with resultData and read back through the static
   * accessors; both keep their defaults 0 and null until a consent result arrives.
   */
  private int resultCode;
  private Intent resultData;
  /**
   * Scale factor for the projected image, set by applyQualityPreset; stays 1.0 when no context is
   * available.
   */
  private float imageRatio = 1.0f;
  private ActivityResultLauncher<Intent> screenCaptureLauncher;
  private ActivityResultLauncher<String> audioPermissionLauncher;
  /**
   * True only when bindService reported success, so unbindProjectorService only releases a
   * connection that exists.
   */
  private boolean serviceBound;

  private final ServiceConnection serviceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // Any binder other than the service's LocalBinder leaves projectorService null, so no
          // callback is installed and the button handler returns early.
          ScreenProjectionFragment.this.projectorService =
              (service instanceof ScreenProjectorService.LocalBinder)
                  ? ((ScreenProjectorService.LocalBinder) service).getService()
                  : null;

          ScreenProjectorService svc = ScreenProjectionFragment.this.projectorService;
          if (svc != null) {
            svc.setCallback(new ScreenProjectionCallback(ScreenProjectionFragment.this));
          }

          // The service can connect before onCreateView has run; the binding is then null and
          // onCreateView does its own projecting check instead.
          ProjectionFragmentBinding currentBinding = ScreenProjectionFragment.this.getBinding();
          if (currentBinding != null) {
            svc = ScreenProjectionFragment.this.projectorService;
            boolean projectionOn = (svc != null && svc.isProjecting());

            ConnectionInfo connectionInfo = ConnectionMaintainService.Companion.getConnectionInfo();
            boolean hostSupportsAudio =
                (connectionInfo != null && connectionInfo.supportsAudioProjection());
            // The toggles are re-enabled only for hosts with audio support; for other hosts they
            // stay disabled as set in onCreateView.
            if (hostSupportsAudio) {
              currentBinding.screenToggle.setEnabled(!projectionOn);
              currentBinding.inputAudioToggle.setEnabled(!projectionOn);
              currentBinding.playbackAudioToggle.setEnabled(!projectionOn);
            }

            // Example: a host without audio support while projecting skips the block above, then
            // the screen toggle is disabled here and the stop icon is shown.
            if (projectionOn) {
              currentBinding.screenToggle.setEnabled(false);
              currentBinding.projectButton.setImageResource(DrawableIds.ic_stop_projection);
            } else {
              currentBinding.projectButton.setImageResource(DrawableIds.ic_play_projection);
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // While null, the button handler returns without action until the service connects
          // again.
          ScreenProjectionFragment.this.projectorService = null;
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The bind starts in onCreate, so the connection may arrive before or after the view exists.
    // The launchers are registered here because AndroidX requires registration before the fragment
    // is started.
    bindProjectorService();
    screenCaptureLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleScreenCaptureResult(this, result));
    audioPermissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> handleMicrophoneToggle(this, isGranted));
  }

  @NonNull
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    ProjectionFragmentBinding binding =
        ProjectionFragmentBinding.inflate(inflater, container, false);
    binding.setLifecycleOwner(this);

    // Playback capture is hidden below Q and the microphone toggle below M; startProjection
    // applies the same limits, so a hidden toggle's checked state is ignored.
    final int sdk = Build.VERSION.SDK_INT;
    if (sdk < Build.VERSION_CODES.Q) {
      binding.playbackAudioToggle.setVisibility(View.GONE);
    }
    if (sdk < Build.VERSION_CODES.M) {
      binding.inputAudioToggle.setVisibility(View.GONE);
    }

    binding.projectButton.setEnabled(true);
    // If the service has not connected yet, this reads as not projecting; onServiceConnected
    // corrects the views when the connection arrives.
    boolean projectionOn = (projectorService != null && projectorService.isProjecting());
    binding.screenToggle.setEnabled(!projectionOn);
    binding.inputAudioToggle.setEnabled(!projectionOn);
    binding.playbackAudioToggle.setEnabled(!projectionOn);

    if (projectionOn) {
      binding.projectButton.setImageResource(DrawableIds.ic_stop_projection);
    } else {
      binding.projectButton.setImageResource(DrawableIds.ic_play_projection);
    }

    binding.projectButton.setOnClickListener(v -> onProjectButtonClick(this, v));

    Context context = getContext();
    if (context != null) {
      // Screen and playback audio default to on, microphone to off.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      String projectorQuality =
          preferences.getString("screenshare_effect_list_preference", "high");
      applyQualityPreset(preferences, projectorQuality);

      binding.screenToggle.setChecked(preferences.getBoolean("projector_enable_screen", true));
      binding.playbackAudioToggle.setChecked(
          preferences.getBoolean("projector_enable_playback_audio", true));
      binding.inputAudioToggle.setChecked(
          preferences.getBoolean("projector_enable_input_audio", false));

      // The onlyMicrophone extra overrides the stored choices for this view only; preferences
      // change only when the user taps a toggle.
      boolean onlyMicrophone = false;
      Activity activity = getActivity();
      if (activity != null) {
        Intent intent = activity.getIntent();
        if (intent != null) {
          Bundle extras = intent.getExtras();
          if (extras != null) {
            onlyMicrophone = extras.getBoolean("onlyMicrophone", false);
          }
        }
      }
      if (onlyMicrophone) {
        binding.screenToggle.setChecked(false);
        binding.playbackAudioToggle.setChecked(false);
        binding.inputAudioToggle.setChecked(true);
      }

      // Each handler re-checks the tapped toggle when all three would end up unchecked, so at
      // least one source stays selected.
      binding.screenToggle.setOnClickListener(
          v -> onScreenToggleClick(binding, this, preferences, v));
      binding.playbackAudioToggle.setOnClickListener(
          v -> onPlaybackAudioToggleClick(binding, this, preferences, v));
      binding.inputAudioToggle.setOnClickListener(
          v -> onInputAudioToggleClick(binding, this, preferences, v));

      // A null ConnectionInfo skips this block; only a known host without audio support forces
      // screen-only projection with locked toggles.
      ConnectionInfo connectionInfo = ConnectionMaintainService.Companion.getConnectionInfo();
      if (connectionInfo != null && !connectionInfo.supportsAudioProjection()) {
        binding.screenToggle.setEnabled(false);
        binding.inputAudioToggle.setEnabled(false);
        binding.playbackAudioToggle.setEnabled(false);
        binding.screenToggle.setChecked(true);
        binding.playbackAudioToggle.setChecked(false);
        binding.inputAudioToggle.setChecked(false);

        SharedPreferences defaultSharedPref =
            PreferenceManager.getDefaultSharedPreferences(context);
        // The hint returns on every view creation until onUpdateHostConfirmed stores the
        // confirmation.
        boolean isConfirmed =
            defaultSharedPref.getBoolean("PROJECTOR_NEED_UPDATE_HOST_CONFIRMED", false);
        if (!isConfirmed) {
          HintDlg.Companion.newInstance(
                  getString(StringIds.update_dialog_title),
                  getString(StringIds.update_host_to_use),
                  null,
                  (dialog, which) ->
                      onUpdateHostConfirmed(defaultSharedPref, dialog, which))
              .w2(getParentFragmentManager(), "hint_dlg");
        }
      }
    }

    // Assigned last, so callbacks that arrive during setup see a null binding and skip their view
    // updates.
    this.binding = binding;
    return binding.getRoot();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unbinding is skipped when the bind never succeeded.
    unbindProjectorService();
  }

  // Accessors used by ScreenProjectionCallback.
  public static int getResultCode(ScreenProjectionFragment fragment) {
    return fragment.resultCode;
  }

  public static Intent getResultData(ScreenProjectionFragment fragment) {
    return fragment.resultData;
  }

  public static ScreenProjectorService getProjectorService(ScreenProjectionFragment fragment) {
    return fragment.projectorService;
  }

  public static float getImageRatio(ScreenProjectionFragment fragment) {
    return fragment.imageRatio;
  }

  /**
   * Static bridge so ScreenProjectionCallback can reach the private overlay method.
   */
  public static void setOverlayVisibleOf(ScreenProjectionFragment fragment, boolean visible) {
    fragment.setOverlayVisible(visible);
  }

  private void setOverlayVisible(boolean visible) {
    ProjectionFragmentBinding currentBinding = binding;
    // Calls made before the view exists are ignored.
    View overlay = currentBinding != null ? currentBinding.loadingOverlay : null;
    if (overlay != null) {
      overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Messages appear only when the host is a MultiProjectorActivity; in any other activity they are
   * dropped.
   */
  private void showMessage(int messageRes, int duration) {
    Activity activity = getActivity();
    if (activity instanceof MultiProjectorActivity) {
      ((MultiProjectorActivity) activity).showSnackbar(messageRes, duration);
    }
  }

  /**
   * Returns true only if RECORD_AUDIO is already granted. Otherwise it starts a request, either
   * through a rationale dialog whose button launches it or directly, and returns false. The answer
   * arrives later in handleMicrophoneToggle.
   */
  private boolean checkAudioPermission(@NonNull Activity activity) {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          activity, Manifest.permission.RECORD_AUDIO)) {
        new AlertDialog.Builder(activity)
            .setTitle(StringIds.record_audio_permission_title)
            .setMessage(StringIds.record_audio_permission_message)
            .setPositiveButton(
                StringIds.ok,
                (dialog, which) -> requestAudioPermission(this, dialog, which))
            .create()
            .show();
      } else {
        if (audioPermissionLauncher != null) {
          audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Copies the toggle states into the service, then returns true only when the caller may start
   * the service at once. It returns false when the binding or service is missing, while microphone
   * permission is pending, or after launching the screen capture consent, which continues in
   * handleScreenCaptureResult. Example: only the microphone is checked and permission is granted;
   * screen and playback are off, so it returns true.
   */
  private boolean startProjection() {
    ProjectionFragmentBinding currentBinding = binding;
    if (currentBinding == null) {
      return false;
    }
    ScreenProjectorService svc = projectorService;
    if (svc == null) {
      return false;
    }

    // The service flags must be set first, because the checks below and the later result handlers
    // read them back.
    svc.setScreenEnabled(currentBinding.screenToggle.isChecked());
    svc.setPlaybackAudioEnabled(
        currentBinding.playbackAudioToggle.isChecked()
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));
    svc.setInputAudioEnabled(
        currentBinding.inputAudioToggle.isChecked()
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));

    if (svc.isInputAudioEnabled()) {
      Activity activity = getActivity();
      // With no activity the permission check is skipped and counts as granted.
      boolean audioGranted = activity == null || checkAudioPermission(activity);
      if (!audioGranted) {
        return false;
      }
    }

    if (svc.isPlaybackAudioEnabled() || svc.isScreenEnabled()) {
      MediaProjectionManager manager = svc.getMediaProjectionManager();
      // When the service has no MediaProjectionManager, consent is skipped and true is returned.
      if (manager != null) {
        if (screenCaptureLauncher != null) {
          screenCaptureLauncher.launch(manager.createScreenCaptureIntent());
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Maps the preset to a ratio: "medium" gives 0.5 and "low" gives 0.25. "customize" reads the
   * stored ratio for VIP users and gives 1.0 otherwise. An unknown name keeps the current ratio.
   */
  private void applyQualityPreset(SharedPreferences preferences, String projectorQuality) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    imageRatio =
        switch (projectorQuality) {
          case "high" -> 1.0f;
          case "medium" -> 0.5f;
          case "low" -> 0.25f;
          case "customize" -> {
            if (Config.INSTANCE.isVIP(context)) {
              yield preferences.getFloat("screenshare_effect_imgratio", 1.0f);
            }
            yield 1.0f;
          }
          default -> imageRatio;
        };
  }

  private void bindProjectorService() {
    Context context = getContext();
    if (context == null) {
      return;
    }

    Intent binderIntent = new Intent(context, ScreenProjectorService.class);
    // BIND_AUTO_CREATE creates the service if needed; a false result means there is no connection
    // to release later.
    serviceBound = context.bindService(binderIntent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  private void unbindProjectorService() {
    if (serviceBound) {
      Context context = getContext();
      if (context != null) {
        context.unbindService(serviceConnection);
        // If the context is already gone, serviceBound stays true and no unbind is attempted.
        serviceBound = false;
      }
    }
  }

  @Nullable
  public final ProjectionFragmentBinding getBinding() {
    return this.binding;
  }

  private static void handleScreenCaptureResult(
      @NonNull ScreenProjectionFragment fragment, @NonNull ActivityResult result) {
        // On cancel or denial a message is shown and nothing is stored or started.
        if (result.getResultCode() != Activity.RESULT_OK) {
          fragment.showMessage(StringIds.screen_capture_denied, 0);
        } else {
          // Audio permission is checked again here. When it is missing, the consent result is not
          // stored and the service is not started, and the request continues in
          // handleMicrophoneToggle.
          boolean audioGranted = true;
          ScreenProjectorService svc = fragment.projectorService;
          if (svc != null && (svc.isPlaybackAudioEnabled() || svc.isInputAudioEnabled())) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
              audioGranted = fragment.checkAudioPermission(activity);
            }
          }
          if (audioGranted) {
            // The result is stored before the service starts, so the callback's
            // onProjectionRequested can pass it on.
            fragment.setOverlayVisible(true);
            fragment.resultCode = result.getResultCode();
            fragment.resultData = result.getData();

            Intent serviceIntent =
                new Intent(fragment.getContext(), ScreenProjectorService.class);
            // From Android O the service is started as a foreground service; earlier versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Context context = fragment.getContext();
              if (context != null) {
                context.startForegroundService(serviceIntent);
              }
            } else {
              Context context = fragment.getContext();
              if (context != null) {
                context.startService(serviceIntent);
              }
            }
          }
        }
  }

  /**
   * Receives the microphone permission answer. On grant it starts the service only when screen
   * capture is disabled in the service; with screen enabled, granting starts nothing by itself.
   */
  private static void handleMicrophoneToggle(
      @NonNull ScreenProjectionFragment fragment, boolean isGranted) {
        if (isGranted) {
          ScreenProjectorService svc = fragment.projectorService;
          if (svc != null && !svc.isScreenEnabled()) {
            Intent serviceIntent =
                new Intent(fragment.getContext(), ScreenProjectorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Context context = fragment.getContext();
              if (context != null) {
                context.startForegroundService(serviceIntent);
              }
            } else {
              Context context = fragment.getContext();
              if (context != null) {
                context.startService(serviceIntent);
              }
            }
          }
        } else {
          fragment.showMessage(StringIds.record_audio_denied, 0);
        }
  }

  /**
   * Runs from the rationale dialog's button; the dialog and which arguments are not used.
   */
  private static void requestAudioPermission(
      @NonNull ScreenProjectionFragment fragment,
      @NonNull DialogInterface dialog,
      int which) {
        if (fragment.audioPermissionLauncher != null) {
          fragment.audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        }
  }

  /**
   * Without a connection, a tap only asks MainActivity to connect, and other host activities
   * ignore it. With a connection, it stops a running projection or tries to start one, showing the
   * overlay until a callback hides it.
   */
  private static void onProjectButtonClick(@NonNull ScreenProjectionFragment fragment, @NonNull View v) {
        if (!ConnectionMaintainService.Companion.isConnected()) {
          Activity activity = fragment.getActivity();
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).requestConnection();
          }
        } else {
          ScreenProjectorService svc = fragment.projectorService;
          if (svc == null) {
            return;
          }

          if (svc.isProjecting()) {
            fragment.setOverlayVisible(true);
            // The overlay stays visible until onProjectionStopped hides it.
            svc.stopProjection(true);
          } else {
            // The service is started here only on a true result; a false result means the start
            // continues asynchronously or was abandoned.
            if (fragment.startProjection()) {
              fragment.setOverlayVisible(true);
              Intent serviceIntent =
                  new Intent(fragment.getContext(), ScreenProjectorService.class);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = fragment.getContext();
                if (context != null) {
                  context.startForegroundService(serviceIntent);
                }
              } else {
                Context context = fragment.getContext();
                if (context != null) {
                  context.startService(serviceIntent);
                }
              }
            }
          }
        }
  }

  private static void onUpdateHostConfirmed(
      @NonNull SharedPreferences preferences, @NonNull DialogInterface dialog, int which) {
        // The confirmation is stored only when which equals 1; any other button just dismisses, so
        // the hint appears again next time.
        if (which == 1) {
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("PROJECTOR_NEED_UPDATE_HOST_CONFIRMED", true);
          editor.apply();
        }
        dialog.dismiss();
  }

  /**
   * Example: screen and playback are off, microphone is on, and the user taps the microphone
   * toggle. All three are now unchecked, so the message is shown, the microphone toggle is
   * re-checked, and the preference is left unchanged.
   */
  private static void onInputAudioToggleClick(
      @NonNull ProjectionFragmentBinding binding,
      @NonNull ScreenProjectionFragment fragment,
      @NonNull SharedPreferences preferences,
      @NonNull View v) {
        if (binding.screenToggle.isChecked()
            || binding.playbackAudioToggle.isChecked()
            || binding.inputAudioToggle.isChecked()) {
          SharedPreferences.Editor editor = preferences.edit();
          // The listener runs after the toggle has changed its state, so the new state is what
          // gets saved.
          boolean newValue = binding.inputAudioToggle.isChecked();
          editor.putBoolean("projector_enable_input_audio", newValue);
          editor.apply();
        } else {
          fragment.showMessage(StringIds.no_source_selected, 0);
          binding.inputAudioToggle.setChecked(true);
        }
  }

  /**
   * Same rule as the microphone handler: the last checked source cannot be unchecked, and only an
   * allowed change is saved.
   */
  private static void onPlaybackAudioToggleClick(
      @NonNull ProjectionFragmentBinding binding,
      @NonNull ScreenProjectionFragment fragment,
      @NonNull SharedPreferences preferences,
      @NonNull View v) {
        if (binding.screenToggle.isChecked()
            || binding.playbackAudioToggle.isChecked()
            || binding.inputAudioToggle.isChecked()) {
          SharedPreferences.Editor editor = preferences.edit();
          boolean newValue = binding.playbackAudioToggle.isChecked();
          editor.putBoolean("projector_enable_playback_audio", newValue);
          editor.apply();
        } else {
          fragment.showMessage(StringIds.no_source_selected, 0);
          binding.playbackAudioToggle.setChecked(true);
        }
  }

  /**
   * Same rule for the screen toggle; on a blocked uncheck, projector_enable_screen keeps its
   * previous value.
   */
  private static void onScreenToggleClick(
      @NonNull ProjectionFragmentBinding binding,
      @NonNull ScreenProjectionFragment fragment,
      @NonNull SharedPreferences preferences,
      @NonNull View v) {
        if (binding.screenToggle.isChecked()
            || binding.playbackAudioToggle.isChecked()
            || binding.inputAudioToggle.isChecked()) {
          SharedPreferences.Editor editor = preferences.edit();
          boolean newValue = binding.screenToggle.isChecked();
          editor.putBoolean("projector_enable_screen", newValue);
          editor.apply();
        } else {
          fragment.showMessage(StringIds.no_source_selected, 0);
          binding.screenToggle.setChecked(true);
        }
  }
}
