/*
 * Runs a shared drawing board on a SurfaceView: touches become compact binary packets whose sizes
 * and coordinates are fractions of the canvas, and a background sender delivers them over a path
 * connection. When the surface is created, LaunchTask opens a new ActiveConnection, sends commands
 * over it and over the service's connection, and opens a ConnectionHandle to the service peer's
 * address; on success DrawLoopTask skips the path snapshot the peer sends first, starts
 * ReadPathTask and then drains the packet queue. The UI thread and the sender share pendingPackets
 * under queueLock and use signalLock only for wake-ups. The pen, eraser and background dialogs
 * hand their results back through listener interfaces, and F0 cancels the sender and closes both
 * connections.
 */
package com.zenrimex.utilitytools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.network.ActiveConnection;
import com.zenrimex.network.ConnectionHandle;
import com.zenrimex.network.ConnectionInfo;
import com.zenrimex.network.ConnectionMaintainService;

import common.binary.util.ByteUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Registers itself as the surface holder's callback in E0, so surfaceCreated, surfaceChanged and
 * surfaceDestroyed start the connection setup, record the canvas size and send the teardown
 * packet.
 */
public final class BlackBoardFragment extends Fragment implements SurfaceHolder.Callback {
    public static final Companion Companion = new Companion();

    /**
     * LaunchTask cancels and wakes any previous drawTask before storing a new one here, so only
     * the newest loop keeps draining pendingPackets.
     */
    private DrawLoopTask drawTask;
    private ReadPathTask readTask;
    private Callback callback;
    private ConnectionHandle pathConnection;
    /**
     * Pen and eraser sizes are in surface pixels; they go on the wire only as a fraction of
     * canvasWidth, read when a path starts.
     */
    private int penSize = 10;
    private int eraserSize = 20;
    private int paintColor = Color.RED;
    /**
     * Together with isEraserMode, this selects the path mode written into each new-path packet:
     * pen 0, eraser 1, background eraser 3.
     */
    private boolean eraseBackground;
    private boolean isEraserMode;
    private boolean isTeacher;
    private int backgroundColor;
    /**
     * Both stay 0 until surfaceChanged runs; they are the divisors used to normalise every touch
     * coordinate and the stroke size.
     */
    private int canvasWidth;
    private int canvasHeight;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ActiveConnection connection;
    /**
     * Packets waiting for DrawLoopTask; only read or changed while queueLock is held.
     */
    private final ArrayList<byte[]> pendingPackets = new ArrayList<>();
    private final Object signalLock = new Object();
    private final Object queueLock = new Object();

    /**
     * Sizes and points are divided by the canvas size so the peer can scale them to its own
     * canvas. The division is in float, so a touch before surfaceChanged gives infinity or NaN
     * rather than an exception.
     */
    private View.OnTouchListener touchListener = (view, event) -> {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // new path: type, size, color, path mode, first point (sizes and points relative to the canvas)
            byte[] data = new byte[21];
            // Layout: type byte 0 at offset 0, then five four-byte fields at offsets 1, 5, 9, 13
            // and 17, which is why the array is 21 bytes long.
            data[0] = 0;
            // Example: a pen size of 10 on a 1000-pixel-wide canvas gives 0.01, sent as its raw
            // IEEE bit pattern through writeInt. The eraser size replaces the pen size while
            // isEraserMode is set.
            ByteUtils.writeInt(
                    Float.floatToIntBits((float) (isEraserMode ? getEraserSize() : getPenSize()) / canvasWidth),
                    data, 1);
            ByteUtils.writeInt(getPaintColor(), data, 5);
            Log.e("black_board_fg",
                    "new color: " + String.format("0x%x", getPaintColor()) + ",  " + data[5] + ",  " + data[6]
                            + ",  " + data[7] + ",  " + data[8]);
            // Mode is 0 for the pen, 1 for the eraser and 3 for the eraser with eraseBackground
            // set; eraseBackground is ignored in pen mode.
            ByteUtils.writeInt(isEraserMode ? (getEraseBackground() ? 3 : 1) : 0, data, 9);
            // Example: a touch at (250, 600) on a 1000 x 1200 canvas is sent as 0.25 and 0.5.
            ByteUtils.writeInt(Float.floatToIntBits(x / canvasWidth), data, 13);
            ByteUtils.writeInt(Float.floatToIntBits(y / canvasHeight), data, 17);
            enqueue(data);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            // point added to the current path
            byte[] data = new byte[9];
            // UP and MOVE share this 9-byte point packet (type 1, x at offset 1, y at offset 5),
            // so lifting the finger adds a final point, and no separate end-of-path packet exists.
            data[0] = 1;
            ByteUtils.writeInt(Float.floatToIntBits(x / canvasWidth), data, 1);
            ByteUtils.writeInt(Float.floatToIntBits(y / canvasHeight), data, 5);
            enqueue(data);
        }
        // Returns true for every action, including the ones that send nothing, so the surface
        // keeps receiving the rest of each gesture.
        return true;
    };

    /**
     * With PorterDuff DST_IN the icon's own pixels are kept and scaled by the alpha of
     * backgroundColor; the colour's RGB does not tint the icon. A fully transparent background (0)
     * therefore makes the icon invisible.
     */
    public final void updateBackgroundIndicator() {
        View rootView = e0();
        if (rootView != null) {
            ImageView backgroundView = rootView.findViewById(ViewIds.background);
            if (backgroundView != null) {
                backgroundView.setColorFilter(backgroundColor, PorterDuff.Mode.DST_IN);
            }
        }
    }

    /**
     * Tints the pen icon with the current paint colour; called after the paint dialog reports a
     * change.
     */
    public final void updatePaintIndicator() {
        View rootView = e0();
        if (rootView != null) {
            ImageView penView = rootView.findViewById(ViewIds.pen);
            if (penView != null) {
                penView.setColorFilter(paintColor);
            }
        }
    }

    /**
     * Five-byte packet: type 4, then the colour int at offset 1. Sent from the background dialog
     * and once by DrawLoopTask when its loop starts.
     */
    public final void sendBackgroundColor(int color) {
        byte[] data = new byte[5];
        data[0] = 4;
        ByteUtils.writeInt(color, data, 1);
        enqueue(data);
    }

    /**
     * Called from the UI thread and from DrawLoopTask's worker. queueLock guards pendingPackets.
     * signalLock exists only to wake the sender; enqueue takes it after queueLock is released, so
     * enqueue never holds the two together.
     */
    private void enqueue(byte[] data) {
        synchronized (queueLock) {
            pendingPackets.add(data);
        }
        // The notify is sent only after the add is visible. The sender checks for an empty queue
        // while it holds signalLock and keeps holding it until wait() releases it, so this notify
        // cannot fall between that check and the wait.
        synchronized (signalLock) {
            signalLock.notify();
        }
    }

    @Override
    public void A0(Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        Bundle args = y();
        if (args != null) {
            // getInt yields 0 when the key is absent, which equals Color.TRANSPARENT, so
            // DrawLoopTask then sends no initial background packet.
            backgroundColor = args.getInt("backgroundColor");
        }
        Activity activity = t();
        if (activity != null) {
            // Defaults to true when the intent has no such extra.
            isTeacher = activity.getIntent().getBooleanExtra("isTeacher", true);
        }
    }

    @Override
    public View E0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragmentBlackboard, container, false);
        SurfaceView surface = rootView.findViewById(ViewIds.blackboardSurface);
        surfaceView = surface;
        if (surface != null) {
            // Touches on the surface go through touchListener, and addCallback below makes the
            // surface lifecycle call back into this fragment.
            surface.setOnTouchListener(touchListener);
            SurfaceHolder holder = surface.getHolder();
            if (holder != null) {
                holder.addCallback(this);
            }
        }

        ImageView penView = rootView.findViewById(ViewIds.pen);
        penView.setColorFilter(paintColor);
        // Selects the pen: the active tool's icon is shown at full alpha and the other at 0.3.
        // penSetup repeats this before opening its dialog.
        penView.setOnClickListener(v -> {
            isEraserMode = false;
            View eraserRoot = e0();
            ImageView eraserView = eraserRoot == null ? null : eraserRoot.findViewById(ViewIds.eraser);
            if (eraserView != null) {
                eraserView.setAlpha(0.3f);
            }
            View penRoot = e0();
            ImageView penIcon = penRoot == null ? null : penRoot.findViewById(ViewIds.pen);
            if (penIcon != null) {
                penIcon.setAlpha(1f);
            }
        });

        rootView.findViewById(ViewIds.penSetup).setOnClickListener(v -> {
            isEraserMode = false;
            View eraserRoot = e0();
            ImageView eraserView = eraserRoot == null ? null : eraserRoot.findViewById(ViewIds.eraser);
            if (eraserView != null) {
                eraserView.setAlpha(0.3f);
            }
            View penRoot = e0();
            ImageView penIcon = penRoot == null ? null : penRoot.findViewById(ViewIds.pen);
            if (penIcon != null) {
                penIcon.setAlpha(1f);
            }

            FragmentManager fragmentManager = I();
            if (fragmentManager != null) {
                // The dialog starts from the current colour and size. Its result only changes
                // fields, so it affects paths started afterwards, because size and colour are read
                // on ACTION_DOWN.
                PaintSetupDialog.Companion.newInstance(getPaintColor(), getPenSize(), new PaintChangeListener() {
                    @Override
                    public void onPaintChanged(int color, int size) {
                        setPaintColor(color);
                        setPenSize(size);
                        updatePaintIndicator();
                    }
                }).r2(fragmentManager, "paint_setup_dlg");
            }
        });

        // Selects the eraser, then opens its dialog with the current size and flag. Like paint
        // changes, the result applies only to the next path; no indicator is refreshed.
        rootView.findViewById(ViewIds.eraserSetup).setOnClickListener(v -> {
            isEraserMode = true;
            View eraserRoot = e0();
            ImageView eraserView = eraserRoot == null ? null : eraserRoot.findViewById(ViewIds.eraser);
            if (eraserView != null) {
                eraserView.setAlpha(1f);
            }
            View penRoot = e0();
            ImageView penIcon = penRoot == null ? null : penRoot.findViewById(ViewIds.pen);
            if (penIcon != null) {
                penIcon.setAlpha(0.3f);
            }

            FragmentManager fragmentManager = I();
            if (fragmentManager != null) {
                EraserSetupDialog.Companion.newInstance(getEraserSize(), getEraseBackground(),
                        new EraserSetupDialog.EraserChangeListener() {
                            @Override
                            public void onEraserChanged(int size, boolean isEraseBackground) {
                                setEraserSize(size);
                                setEraseBackground(isEraseBackground);
                            }
                        }).r2(fragmentManager, "eraser_setup_dlg");
            }
        });

        rootView.findViewById(ViewIds.eraser).setOnClickListener(v -> {
            isEraserMode = true;
            View eraserRoot = e0();
            ImageView eraserView = eraserRoot == null ? null : eraserRoot.findViewById(ViewIds.eraser);
            if (eraserView != null) {
                eraserView.setAlpha(1f);
            }
            View penRoot = e0();
            ImageView penIcon = penRoot == null ? null : penRoot.findViewById(ViewIds.pen);
            if (penIcon != null) {
                penIcon.setAlpha(0.3f);
            }
        });

        ImageView backgroundView = rootView.findViewById(ViewIds.background);
        // Initial tint from the colour read in A0; updateBackgroundIndicator repeats this after
        // later changes.
        backgroundView.setColorFilter(backgroundColor, PorterDuff.Mode.DST_IN);
        backgroundView.setOnClickListener(v -> {
            FragmentManager fragmentManager = I();
            if (fragmentManager != null) {
                // Unlike paint and eraser changes, a background change is sent to the peer at
                // once, in addition to updating the field and the indicator.
                BackgroundSetupDialog.Companion.newInstance(backgroundColor, new BackgroundChangeListener() {
                    @Override
                    public void onBackgroundChanged(int color) {
                        backgroundColor = color;
                        updateBackgroundIndicator();
                        sendBackgroundColor(backgroundColor);
                    }
                }).r2(fragmentManager, "bg_setup_dlg");
            }
        });

        rootView.findViewById(ViewIds.close).setOnClickListener(v -> {
            Callback currentCallback = getCallback();
            if (currentCallback != null) {
                currentCallback.onClose();
            }
        });

        // The handler passed with StringIds.confirm queues the one-byte type 3 packet; the one
        // passed with StringIds.cancel does nothing.
        rootView.findViewById(ViewIds.clear).setOnClickListener(v -> {
            Context context = A();
            if (context != null) {
                new AlertDialog.Builder(context)
                        .g(StringIds.clearBlackboardPrompt)
                        .m(StringIds.confirm, (dialog, which) -> enqueue(new byte[]{3}))
                        .j(StringIds.cancel, (dialog, which) -> {
                        })
                        .t();
            }
        });

        return rootView;
    }

    @Override
    public void F0() {
        super.F0();
        // cancel(true) interrupts the sender's thread, and the wait() in its loop turns that into
        // an InterruptedException, so the loop re-checks isCancelled().
        DrawLoopTask task = this.drawTask;
        if (task != null) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
            // If the task still has not finished after cancel, the notify also wakes a sender
            // parked in wait() so its while condition can see the cancellation.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                synchronized (signalLock) {
                    signalLock.notify();
                }
            }
        }
        // connection is closed whether or not a draw task exists.
        ActiveConnection activeConnection = this.connection;
        if (activeConnection != null) {
            activeConnection.close();
        }
        // LaunchTask also closes an existing handle before opening a replacement, so only the
        // latest handle stays open.
        ConnectionHandle handle = this.pathConnection;
        if (handle != null) {
            handle.close();
        }
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final void setReadTask(ReadPathTask readTask) {
        this.readTask = readTask;
    }

    public final void setEraseBackground(boolean eraseBackground) {
        this.eraseBackground = eraseBackground;
    }

    public final void setEraserSize(int eraserSize) {
        this.eraserSize = eraserSize;
    }

    public final void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    public final void setPenSize(int penSize) {
        this.penSize = penSize;
    }

    public final void setDrawTask(DrawLoopTask drawTask) {
        this.drawTask = drawTask;
    }

    public final void setPathConnection(ConnectionHandle pathConnection) {
        this.pathConnection = pathConnection;
    }

    public final Callback getCallback() {
        return callback;
    }

    public final ReadPathTask getReadTask() {
        return readTask;
    }

    public final boolean getEraseBackground() {
        return eraseBackground;
    }

    public final int getEraserSize() {
        return eraserSize;
    }

    public final int getPaintColor() {
        return paintColor;
    }

    public final int getPenSize() {
        return penSize;
    }

    public final DrawLoopTask getDrawTask() {
        return drawTask;
    }

    public final ConnectionHandle getPathConnection() {
        return pathConnection;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // These sizes divide every later touch coordinate; the callback receives the same width
        // and height.
        this.canvasWidth = width;
        this.canvasHeight = height;
        Callback currentCallback = this.callback;
        if (currentCallback != null) {
            currentCallback.onSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Each surface creation starts a fresh LaunchTask on a new cached thread pool, which
        // reopens the connection from scratch.
        new LaunchTask(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // The holder is cleared first; ClearTask then sends the one-byte type 2 packet on the path
        // connection from a background thread.
        new ClearTask(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * onSizeChanged is called from surfaceChanged and onClose from the close button.
     */
    public interface Callback {
        void onSizeChanged(int w, int h);

        void onClose();
    }

    public interface PaintChangeListener {
        void onPaintChanged(int color, int penSize);
    }

    public interface BackgroundChangeListener {
        void onBackgroundChanged(int color);
    }

    /**
     * Started only from DrawLoopTask's onProgressUpdate, after the path snapshot has been read
     * from the same handle, so it never consumes snapshot bytes.
     */
    public static final class ReadPathTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BlackBoardFragment> fragmentRef;

        public ReadPathTask(BlackBoardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BlackBoardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return Boolean.FALSE;
            }
            ConnectionHandle pathConnection = fragment.getPathConnection();
            if (pathConnection == null) {
                return Boolean.FALSE;
            }
            try {
                while (!isCancelled()) {
                    byte messageType = pathConnection.readByte();
                    // Type 0 carries the same fields as an outgoing new-path packet after its type
                    // byte: size, colour, mode, x and y. They are read and discarded here. A type
                    // other than 0 or 1 consumes only its type byte.
                    if (messageType == 0) {
                        // new path: size, color, path mode, first point
                        pathConnection.readFloat();
                        pathConnection.readInt();
                        pathConnection.readInt();
                        pathConnection.readFloat();
                        pathConnection.readFloat();
                        continue;
                    }
                    // Type 1 reads one int and two floats and only logs them.
                    if (messageType == 1) {
                        Log.e("ds", "BB_PATH_ADD_POINT: " + pathConnection.readInt() + ", "
                                + pathConnection.readFloat() + ", " + pathConnection.readFloat() + ", ");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns TRUE both after cancellation and after a read throws, which ends the loop.
            return Boolean.TRUE;
        }
    }

    /**
     * Reads the peer's initial snapshot, starts the reader, sends the initial background and then
     * forwards queued packets until cancelled.
     */
    public static final class DrawLoopTask extends AsyncTask<Void, Integer, Boolean> {
        private final WeakReference<BlackBoardFragment> fragmentRef;

        public DrawLoopTask(BlackBoardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BlackBoardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return Boolean.FALSE;
            }
            ConnectionHandle pathConnection = fragment.getPathConnection();
            if (pathConnection == null) {
                return Boolean.FALSE;
            }

            // skip the paths already on the remote canvas
            try {
                // Snapshot format: a path count, then for each path a float, two ints, a point
                // count and that many float pairs. Example: counts 2, then 3 points and 0 points,
                // means 4 header reads and 6 floats, then 4 header reads.
                int pathCount = pathConnection.readInt();
                Log.e("ds", "current path count : " + pathCount);
                for (int i = 0; i < pathCount; i++) {
                    pathConnection.readFloat();
                    pathConnection.readInt();
                    pathConnection.readInt();

                    int pointCount = pathConnection.readInt();
                    for (int j = 0; j < pointCount; j++) {
                        pathConnection.readFloat();
                        pathConnection.readFloat();
                    }
                }
            } catch (IOException e) {
                // A failed snapshot read is only printed; the task still starts the reader and the
                // send loop below.
                e.printStackTrace();
            }

            // publishProgress makes onProgressUpdate run on the UI thread, where ReadPathTask is
            // created and started. It is called once, so each draw task starts one reader.
            publishProgress(0);
            // Color.TRANSPARENT is 0, the value A0 stores when no colour was given.
            if (fragment.backgroundColor != Color.TRANSPARENT) {
                fragment.sendBackgroundColor(fragment.backgroundColor);
            }

            while (!isCancelled()) {
                List<byte[]> tmpQueue;
                // The queue is copied and cleared under the lock and sent outside it, so enqueue
                // on the UI thread never waits on network I/O.
                synchronized (fragment.queueLock) {
                    tmpQueue = new ArrayList<>(fragment.pendingPackets);
                    fragment.pendingPackets.clear();
                }

                for (byte[] data : tmpQueue) {
                    try {
                        // A send that throws is printed and that packet is dropped; the remaining
                        // packets are still sent.
                        pathConnection.send(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Holding signalLock from the empty check through wait() means an enqueue that
                // happens after the check blocks on signalLock until wait() releases it, and its
                // notify then wakes this loop.
                synchronized (fragment.signalLock) {
                    try {
                        boolean empty;
                        synchronized (fragment.queueLock) {
                            empty = fragment.pendingPackets.isEmpty();
                        }
                        if (empty) {
                            fragment.signalLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            BlackBoardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Replaces the fragment's readTask field, then starts the new task on its own cached
            // pool.
            fragment.setReadTask(new ReadPathTask(fragment));
            ReadPathTask task = fragment.getReadTask();
            if (task != null) {
                task.executeOnExecutor(Executors.newCachedThreadPool());
            }
        }
    }

    /**
     * Sets up both connections off the UI thread. Any step that fails returns FALSE, which makes
     * onPostExecute show a toast and finish the activity.
     */
    private static final class LaunchTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BlackBoardFragment> fragmentRef;

        public LaunchTask(BlackBoardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e("ds", "LaunchBlackboardAsyncTask doInBackground: ");
            BlackBoardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return Boolean.FALSE;
            }
            // Closing the previous connection first means a repeated surfaceCreated replaces the
            // connection instead of leaving the earlier one open.
            if (fragment.connection != null) {
                fragment.connection.close();
            }
            try {
                // A SocketException here aborts the launch.
                fragment.connection = new ActiveConnection(28454);
            } catch (SocketException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            ActiveConnection blackboardConnection = fragment.connection;
            if (blackboardConnection != null) {
                // Copies the service connection's info onto the new connection, or null when the
                // service has no active connection.
                ActiveConnection serviceConnection = ConnectionMaintainService.Companion.getActiveConnection();
                blackboardConnection.setConnectionInfo(
                        serviceConnection == null ? null : serviceConnection.getConnectionInfo());
            }

            byte[] data = {24, 1};
            ActiveConnection mainConnection = ConnectionMaintainService.Companion.getActiveConnection();
            // A null result means the service has no active connection; both null and false end
            // the launch.
            Boolean msgSentSuccess1 = mainConnection == null ? null : mainConnection.sendCommand(data);
            if (msgSentSuccess1 == null) {
                return Boolean.FALSE;
            }
            if (!msgSentSuccess1) {
                return Boolean.FALSE;
            }

            // Reuses the array, so the new connection's sendPacket receives {4, 1}.
            data[0] = 4;
            ActiveConnection launchedConnection = fragment.connection;
            Boolean msgSentSuccess2 = launchedConnection == null ? null : launchedConnection.sendPacket(data);
            if (msgSentSuccess2 == null) {
                return Boolean.FALSE;
            }
            if (!msgSentSuccess2) {
                return Boolean.FALSE;
            }

            // The path connection targets the address held by the service connection's info;
            // without it no path connection is opened.
            InetAddress remoteAddress = null;
            ActiveConnection infoConnection = ConnectionMaintainService.Companion.getActiveConnection();
            if (infoConnection != null) {
                ConnectionInfo info = infoConnection.getConnectionInfo();
                if (info != null) {
                    remoteAddress = info.getAddress();
                }
            }
            if (remoteAddress == null) {
                return Boolean.FALSE;
            }
            ConnectionHandle oldHandle = fragment.getPathConnection();
            if (oldHandle != null) {
                oldHandle.close();
            }
            try {
                // TRUE only once the new handle is constructed and stored; an IOException falls
                // through to FALSE.
                fragment.setPathConnection(new ConnectionHandle(remoteAddress, 28460));
                return Boolean.TRUE;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            boolean isSuccess = result;
            BlackBoardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (isSuccess) {
                // The old sender is cancelled and woken before the replacement starts, so it
                // leaves wait() and exits instead of staying parked.
                DrawLoopTask oldTask = fragment.getDrawTask();
                if (oldTask != null) {
                    oldTask.cancel(true);
                    synchronized (fragment.signalLock) {
                        fragment.signalLock.notify();
                    }
                }
                fragment.setDrawTask(new DrawLoopTask(fragment));
                DrawLoopTask task = fragment.getDrawTask();
                if (task != null) {
                    task.executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else {
                // Failure shows StringIds.launchFailed as a long toast and finishes the hosting
                // activity; nothing is retried.
                Activity activity = fragment.t();
                if (activity == null) {
                    return;
                }
                Toast.makeText(activity, StringIds.launchFailed, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    private static final class ClearTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BlackBoardFragment> fragmentRef;

        public ClearTask(BlackBoardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BlackBoardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return Boolean.FALSE;
            }
            // One-byte packet with type 2. It is sent directly rather than through pendingPackets,
            // and a send failure is only printed.
            byte[] data = {2};
            try {
                ConnectionHandle pathConnection = fragment.getPathConnection();
                if (pathConnection != null) {
                    pathConnection.send(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Keeps the edited colour and pen size in fields and reports them only when OK is pressed;
     * cancel reports nothing.
     */
    public static final class PaintSetupDialog extends DialogFragment
            implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
        public static final Companion Companion = new Companion();

        private PaintChangeListener paintListener;
        private int color;
        private int penSize;
        private ColorPicker colorPicker;

        @Override
        public void A0(Bundle savedInstanceState) {
            super.A0(savedInstanceState);
            Bundle args = y();
            if (args != null) {
                // Both values come from the bundle built by newInstance.
                color = args.getInt("color");
                penSize = args.getInt("penSize");
            }
        }

        @Override
        public View E0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutIds.dialogPaintSetup, container, false);
        }

        @Override
        public void Z0(View view, Bundle savedInstanceState) {
            super.Z0(view, savedInstanceState);
            OpacityBar opacityBar = view.findViewById(ViewIds.opacityBar);
            SVBar svBar = view.findViewById(ViewIds.svBar);
            ColorPicker picker = view.findViewById(ViewIds.colorPicker);
            colorPicker = picker;
            if (picker != null) {
                picker.addOpacityBar(opacityBar);
                picker.addSVBar(svBar);
                // The old center colour keeps the starting colour visible next to the one being
                // picked.
                picker.setOldCenterColor(getColor());
                picker.setOnColorChangedListener(this);
                picker.setShowOldCenterColor(true);
                picker.setColor(getColor());
            }

            ((TextView) view.findViewById(ViewIds.penSizeText)).setText(String.valueOf(penSize));
            SeekBar seekBar = view.findViewById(ViewIds.penSizeSeekBar);
            // Maps sizes 10 to 50 onto progress 0 to 100, for example 30 gives 50. Both directions
            // truncate, so size 25 becomes progress 37, which maps back to 24.
            seekBar.setProgress((int) ((penSize - 10) / 40.0 * 100));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Inverse mapping: progress 0 gives 10, 50 gives 30 and 100 gives 50, with the
                    // label refreshed each time.
                    setPenSize((int) (progress / 100.0 * 40.0 + 10));
                    TextView label = view.findViewById(ViewIds.penSizeText);
                    if (label != null) {
                        label.setText(String.valueOf(getPenSize()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Opacity callbacks do nothing here; only onColorChanged updates the reported colour.
            opacityBar.setOnOpacityChangedListener(this);
            view.findViewById(ViewIds.cancel).setOnClickListener(v -> f2());

            // Reports the latest picked colour and pen size to the listener, if one is set, before
            // f2() is called.
            view.findViewById(ViewIds.ok).setOnClickListener(v -> {
                PaintChangeListener listener = getPaintListener();
                if (listener != null) {
                    listener.onPaintChanged(getColor(), getPenSize());
                }
                f2();
            });
        }

        @Override
        public void onColorChanged(int color) {
            // Every picker change overwrites the field, so OK reports the last colour picked.
            this.color = color;
        }

        @Override
        public void onOpacityChanged(int opacity) {
        }

        public final int getColor() {
            return color;
        }

        public final PaintChangeListener getPaintListener() {
            return paintListener;
        }

        public final int getPenSize() {
            return penSize;
        }

        public final void setPenSize(int penSize) {
            this.penSize = penSize;
        }

        public final void setPaintListener(PaintChangeListener paintListener) {
            this.paintListener = paintListener;
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * The colour and size travel in the bundle that A0 reads back; the listener is stored
             * directly on the instance.
             */
            public final PaintSetupDialog newInstance(int color, int penSize,
                                                      PaintChangeListener onPaintSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("color", color);
                args.putInt("penSize", penSize);
                PaintSetupDialog dialog = new PaintSetupDialog();
                dialog.J1(args);
                dialog.p2(0, StyleIds.dialogStyle);
                dialog.setPaintListener(onPaintSetupChangeListener);
                return dialog;
            }
        }
    }

    /**
     * Same picker wiring as the paint dialog, without a size; the fragment both sends and displays
     * the colour it reports.
     */
    public static final class BackgroundSetupDialog extends DialogFragment
            implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
        public static final Companion Companion = new Companion();

        private BackgroundChangeListener backgroundListener;
        private int color;
        private ColorPicker colorPicker;

        @Override
        public void A0(Bundle savedInstanceState) {
            super.A0(savedInstanceState);
            Bundle args = y();
            if (args != null) {
                color = args.getInt("color");
            }
        }

        @Override
        public View E0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutIds.dialogBackgroundSetup, container, false);
        }

        @Override
        public void Z0(View view, Bundle savedInstanceState) {
            super.Z0(view, savedInstanceState);
            OpacityBar opacityBar = view.findViewById(ViewIds.opacityBar);
            SVBar svBar = view.findViewById(ViewIds.svBar);
            ColorPicker picker = view.findViewById(ViewIds.colorPicker);
            colorPicker = picker;
            if (picker != null) {
                picker.addOpacityBar(opacityBar);
                picker.addSVBar(svBar);
                picker.setOldCenterColor(getColor());
                picker.setOnColorChangedListener(this);
                picker.setShowOldCenterColor(true);
                picker.setColor(getColor());
            }

            opacityBar.setOnOpacityChangedListener(this);
            view.findViewById(ViewIds.cancel).setOnClickListener(v -> f2());

            view.findViewById(ViewIds.ok).setOnClickListener(v -> {
                BackgroundChangeListener listener = getBackgroundListener();
                if (listener != null) {
                    // Passes the last colour from onColorChanged; the fragment then stores it,
                    // retints the indicator and queues a type 4 packet.
                    listener.onBackgroundChanged(getColor());
                }
                f2();
            });
        }

        @Override
        public void onColorChanged(int color) {
            this.color = color;
        }

        @Override
        public void onOpacityChanged(int opacity) {
        }

        public final int getColor() {
            return color;
        }

        public final BackgroundChangeListener getBackgroundListener() {
            return backgroundListener;
        }

        public final void setBackgroundListener(BackgroundChangeListener backgroundListener) {
            this.backgroundListener = backgroundListener;
        }

        public static final class Companion {
            private Companion() {
            }

            public final BackgroundSetupDialog newInstance(int color,
                                                           BackgroundChangeListener onBackgroundSetupChangeListener) {
                // Only the colour goes in the bundle; the listener is set on the instance.
                Bundle args = new Bundle();
                args.putInt("color", color);
                BackgroundSetupDialog dialog = new BackgroundSetupDialog();
                dialog.J1(args);
                dialog.p2(0, StyleIds.dialogStyle);
                dialog.setBackgroundListener(onBackgroundSetupChangeListener);
                return dialog;
            }
        }
    }

    public static final class EraserSetupDialog extends DialogFragment {
        public static final Companion Companion = new Companion();

        private EraserChangeListener eraserListener;
        private int size;
        private boolean eraseBackground;

        @Override
        public void A0(Bundle savedInstanceState) {
            super.A0(savedInstanceState);
            Bundle args = y();
            if (args != null) {
                // Falls back to 10 and false when a key is missing. newInstance always supplies
                // both, starting from the fragment's default eraser size of 20.
                setSize(args.getInt("size", 10));
                eraseBackground = args.getBoolean("eraseBackground", false);
            }
        }

        @Override
        public View E0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutIds.dialogEraserSetup, container, false);
        }

        @Override
        public void Z0(View view, Bundle savedInstanceState) {
            super.Z0(view, savedInstanceState);
            ((TextView) view.findViewById(ViewIds.eraserSizeText)).setText(String.valueOf(size));
            SeekBar seekBar = view.findViewById(ViewIds.eraserSizeSeekBar);
            // Same 10-to-50 mapping as the pen: the default size 20 shows as progress 25.
            seekBar.setProgress((int) ((size - 10) / 40.0 * 100));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (e0() != null) {
                        // The size and label change only while e0() returns non-null.
                        setSize((int) (progress / 100.0 * 40.0 + 10));
                        ((TextView) view.findViewById(ViewIds.eraserSizeText)).setText(String.valueOf(getSize()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            CheckBox checkBox = view.findViewById(ViewIds.eraseBackgroundCheckBox);
            // The checkbox has no listener; its state is read only when OK is pressed.
            checkBox.setChecked(eraseBackground);

            view.findViewById(ViewIds.cancel).setOnClickListener(v -> f2());

            // The listener is told only when e0() is non-null, while f2() runs in every case.
            view.findViewById(ViewIds.ok).setOnClickListener(v -> {
                if (e0() != null) {
                    EraserChangeListener listener = getEraserListener();
                    if (listener != null) {
                        listener.onEraserChanged(getSize(), checkBox.isChecked());
                    }
                }
                f2();
            });
        }

        public final EraserChangeListener getEraserListener() {
            return eraserListener;
        }

        public final int getSize() {
            return size;
        }

        public final void setEraserListener(EraserChangeListener eraserListener) {
            this.eraserListener = eraserListener;
        }

        public final void setSize(int size) {
            this.size = size;
        }

        public interface EraserChangeListener {
            void onEraserChanged(int size, boolean eraseBackground);
        }

        public static final class Companion {
            private Companion() {
            }

            public final EraserSetupDialog newInstance(int size, boolean eraseBackground,
                                                       EraserChangeListener onEraserSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("size", size);
                // Size and flag go in the bundle for A0; the listener is set directly.
                args.putBoolean("eraseBackground", eraseBackground);
                EraserSetupDialog dialog = new EraserSetupDialog();
                dialog.J1(args);
                dialog.p2(0, StyleIds.dialogStyle);
                dialog.setEraserListener(onEraserSetupChangeListener);
                return dialog;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The background colour goes in the bundle for A0 to read; the callback is set directly
         * and is later used by surfaceChanged and the close button.
         */
        public final BlackBoardFragment newInstance(int backgroundColor, Callback callback) {
            Bundle args = new Bundle();
            args.putInt("backgroundColor", backgroundColor);
            BlackBoardFragment fragment = new BlackBoardFragment();
            fragment.J1(args);
            fragment.setCallback(callback);
            return fragment;
        }
    }
}
