/*
 * Shows the projected video's name and icon, tracks its position and duration, and lets the user
 * control playback. Play and pause each send a two-byte command on a fresh thread. Skip, rewind
 * and fast-forward go through a ProjectorController, and stop ends VideoProjectorService in an
 * AsyncTask before closing. A status receiver, registered in onCreate and unregistered in
 * onDestroy, fills the duration and position views and the seek bar from broadcast extras, and
 * closes the screen when a session ends. Drags on the seek bar go out through ProgressListener.
 */
package com.zenrimex.core.ui.projector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.zenrimex.network.ConnectionMaintainService;

import connection.ProjectorSender;

import control.ProjectorController;

import core.BaseActivity;
import core.LayoutIds;
import core.ResourceIds;
import core.StyleIds;

import databinding.VideoProjectBinding;

import java.lang.ref.WeakReference;

import util.Utils;

/**
 * Screen for a video projected by VideoProjectorService. Its buttons send commands through the
 * service's sender, and it follows playback through "com.zenrimex.Videoprojector" broadcasts.
 */
public final class VideoProjectActivity extends BaseActivity {
    /**
     * Last duration from an "UpdateDuration" extra. It stays 0 until one arrives, and while it is
     * 0 the seek bar is left alone.
     */
    private int duration;
    private VideoProjectBinding binding;
    private ProjectorStatusReceiver statusReceiver;
    private final ProjectorController projectorController = new ProjectorController();

    /**
     * Reads the sender again on the worker thread, since it may have been cleared after the click
     * checked it.
     */
    private static final void sendPlayCommand() {
        byte[] cmd = new byte[]{0, 2};
        ProjectorSender sender = VideoProjectorService.Companion.getSender();
        if (sender != null) {
            sender.send(cmd);
        }
    }

    /**
     * Checking first avoids starting a thread with nothing to send, and the send itself runs off
     * the main thread.
     */
    private static final void onPlayClicked(View it) {
        if (VideoProjectorService.Companion.getSender() != null) {
            new Thread(() -> sendPlayCommand()).start();
        }
    }

    private static final void sendPauseCommand() {
        byte[] cmd = new byte[]{0, 3};
        ProjectorSender sender = VideoProjectorService.Companion.getSender();
        if (sender != null) {
            sender.send(cmd);
        }
    }

    private static final void onPauseClicked(View it) {
        if (VideoProjectorService.Companion.getSender() != null) {
            new Thread(() -> sendPauseCommand()).start();
        }
    }

    /**
     * stopService runs in the task and finish runs in onPostExecute, so the screen closes only
     * after the stop call has returned.
     */
    private static final void onStopClicked(com.zenrimex.core.ui.projector.VideoProjectActivity activity, View view) {
        new com.zenrimex.core.ui.projector.VideoProjectActivity.StopServiceTask(activity).execute(new Void[0]);
    }

    private static final void onSkipClicked(com.zenrimex.core.ui.projector.VideoProjectActivity activity, View view) {
        activity.projectorController.skip();
    }

    private static final void onRewindClicked(com.zenrimex.core.ui.projector.VideoProjectActivity activity, View view) {
        // Each tap makes both calls, true first, then false.
        activity.projectorController.rewind(true);
        activity.projectorController.rewind(false);
    }

    private static final void onFastForwardClicked(com.zenrimex.core.ui.projector.VideoProjectActivity activity, View view) {
        activity.projectorController.fastForward(true);
        activity.projectorController.fastForward(false);
    }

    /**
     * Handles status broadcasts for the outer activity; as an inner class it writes the activity's
     * duration and views directly.
     */
    public final class ProjectorStatusReceiver extends BroadcastReceiver {
        private Context context;
        private ProjectorStatusReceiver self;

        public ProjectorStatusReceiver(Context m_context) {
            super();
            context = m_context;
            // self is this receiver, so registerAction registers the same instance that onDestroy
            // later unregisters.
            self = this;
        }

        public final void registerAction(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            context.registerReceiver(self, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra is checked on its own, with -1 meaning absent, so one intent may update
            // the duration and the position and also end the session.
            int duration = intent.getIntExtra("UpdateDuration", -1);
            TextView textView = null;
            if (duration != -1) {
                VideoProjectActivity.this.duration = duration;
                VideoProjectBinding binding = VideoProjectActivity.this.getBinding();
                TextView textView2 = binding != null ? binding.durationText : null;
                if (textView2 != null) {
                    textView2.setText(Utils.formatTime(duration));
                }
            }
            float pts = intent.getFloatExtra("UpdatePTS", -1.0f);
            if (!(pts == -1.0f)) {
                VideoProjectBinding binding2 = VideoProjectActivity.this.getBinding();
                ProgressBar progressBar = binding2 != null ? binding2.seekBar : null;
                if (progressBar != null && VideoProjectActivity.this.duration > 0) {
                    // Progress is the position as a percentage of duration: pts 50 with duration
                    // 200 gives 25. The duration check avoids dividing by zero before any duration
                    // is known.
                    progressBar.setProgress((int) (pts / ((float) VideoProjectActivity.this.duration) * 100));
                }
                VideoProjectBinding binding3 = VideoProjectActivity.this.getBinding();
                if (binding3 != null) {
                    textView = binding3.positionText;
                }
                if (textView != null) {
                    // The position is cut to a whole number before formatting, so 12.9 shows as
                    // 12.
                    textView.setText(Utils.formatTime((int) pts));
                }
            }
            // Any value other than -1 under "SessionFinished" closes the screen.
            if (intent.getIntExtra("SessionFinished", -1) != -1) {
                VideoProjectActivity.this.finish();
            }
        }
    }

    private static final class StopServiceTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps the task from holding a closed activity; if the activity has been
         * collected, nothing is stopped and nothing is finished.
         */
        private WeakReference<VideoProjectActivity> activityRef;

        public StopServiceTask(VideoProjectActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoProjectActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            activity.stopService(new Intent(activity, VideoProjectorService.class));
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The result isn't read; the activity is finished whenever it is still reachable.
            VideoProjectActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }

        }
    }

    /**
     * Null until the end of onCreate, which is why every use in the receiver checks it.
     */
    public final VideoProjectBinding getBinding() {
        return binding;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(StyleIds.projector_theme);
        super.onCreate(savedInstanceState);
        VideoProjectBinding binding2 = (VideoProjectBinding) DataBindingUtil.setContentView(VideoProjectActivity.this, LayoutIds.activity_video_project);

        binding2.setLifecycleOwner(VideoProjectActivity.this);

        setSupportActionBar(binding2.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.r(true);
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.t(ResourceIds.action_bar_icon);
        }
        statusReceiver = new ProjectorStatusReceiver(VideoProjectActivity.this);
        ProjectorStatusReceiver projectorStatusReceiver = statusReceiver;
        projectorStatusReceiver.registerAction("com.zenrimex.Videoprojector");

        if (ConnectionMaintainService.Companion.shouldShowAds()) {
            LinearLayout linearLayout = binding2.adView;
            setupAdView(linearLayout);
        }

        binding2.seekBar.setOnSeekBarChangeListener(new ProgressListener());
        Drawable iconDrawable = VideoProjectorService.Companion.getIcon();
        binding2.videoIcon.setImageDrawable(iconDrawable);
        TextView textView = binding2.videoName;
        // show only the file name part of the path
        int index = VideoProjectorService.Companion.getVideoPath().lastIndexOf('/');
        // With no '/' the index is -1 and the whole path is shown; "/sdcard/movies/a.mp4" shows as
        // "a.mp4".
        String substring = VideoProjectorService.Companion.getVideoPath().substring(index + 1);
        textView.setText(substring);
        binding2.playButton.setOnClickListener(it -> onPlayClicked(it));
        binding2.pauseButton.setOnClickListener(it -> onPauseClicked(it));
        binding2.stopButton.setOnClickListener(it -> onStopClicked(VideoProjectActivity.this, it));
        binding2.skipButton.setOnClickListener(it -> onSkipClicked(VideoProjectActivity.this, it));
        binding2.rewindButton.setOnClickListener(it -> onRewindClicked(VideoProjectActivity.this, it));
        binding2.fastForwardButton.setOnClickListener(it -> onFastForwardClicked(VideoProjectActivity.this, it));

        binding = binding2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
