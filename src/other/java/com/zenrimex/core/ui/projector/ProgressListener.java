/*
 * Turns user drags on the playback seek bar into seek commands for the projector. Each command is
 * queued on one shared background thread, so sends run in the order they were queued and off the
 * UI thread, and the sender is looked up again when the send actually runs.
 */
package com.zenrimex.core.ui.projector;

import android.widget.SeekBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import connection.ProjectorSender;

import util.Utils;

public final class ProgressListener implements SeekBar.OnSeekBarChangeListener {

    private static final ExecutorService SEEK_EXECUTOR = Executors.newSingleThreadExecutor();

    ProgressListener() {
    }

    private static final void sendSeekCommand(int progress) {
        // seek command: two header bytes followed by the progress value
        byte[] cmd = new byte[6];
        cmd[0] = 0;
        cmd[1] = 1;
        Utils.writeInt(progress, cmd, 2);
        ProjectorSender sender = VideoProjectorService.Companion.getSender();
        if (sender != null) {
            sender.send(cmd);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only touch changes are sent, so progress set from code, as the status receiver does,
        // does not echo back as a seek.
        if (VideoProjectorService.Companion.getSender() != null && fromTouch) {
            SEEK_EXECUTOR.execute(() -> sendSeekCommand(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
