/*
 * Hosts a VirtualScreen with close and monitor-off buttons and turns its events into commands on
 * ConnectionMaintainService's connection. The monitor list travels through a static field that
 * Factory.createFragment and setMonitors write and onCreateView reads, so every instance sees the
 * latest list stored, including one re-created later. When the host activity is a
 * ScreenReceiverActivity, its current monitor sets the initial highlight and its request flags are
 * raised before monitor on or off commands. Switch commands are sent only for a monitor other than
 * its current one.
 */
package com.zenrimex.core.ui.virtualscreen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;
import com.zenrimex.network.ConnectionMaintainService;

import connection.ConnectionSession;

import databinding.VirtualScreenBinding;

import java.util.List;

public final class VirtualScreenFragment extends Fragment {
    /**
     * Shared by all instances; it must be set before onCreateView runs for the list to be shown.
     */
    private static List<VirtualScreen.MonitorMeta> pendingMonitors;
    public static final Factory FACTORY;
    private VirtualScreenBinding binding;
    private CloseListener closeListener;

    public interface CloseListener {
        void onClose();
    }

    private static final void onCloseClicked(VirtualScreenFragment fragment, View view) {
        CloseListener closeListener = fragment.closeListener;
        if (closeListener != null) {
            closeListener.onClose();
        }

    }

    private static final void onMonitorOffClicked(VirtualScreenFragment fragment, View view) {
        FragmentActivity fragmentActivity = fragment.getActivity();
        ScreenReceiverActivity screenReceiverActivity = null;
        if (fragmentActivity instanceof ScreenReceiverActivity) {
            screenReceiverActivity = (ScreenReceiverActivity) fragmentActivity;
        }

        if (screenReceiverActivity != null) {
            // The flag is set before sending and isn't cleared here, even when there is no
            // connection to send on.
            screenReceiverActivity.setMonitorOffRequested(true);
        }

        // Differs from the command sent in onIconClicked only in its last byte.
        byte[] cmd = new byte[]{0, 10, 0};
        ConnectionSession connection = ConnectionMaintainService.Companion.getConnection();
        if (connection != null) {
            connection.send(cmd);
        }
    }

    /**
     * Has one instance, FACTORY, because the constructor is private.
     */
    public static final class Factory {
        private Factory() {
        }

        public final VirtualScreenFragment createFragment(List<VirtualScreen.MonitorMeta> monitorList, CloseListener callback) {
            // Stored first because the new fragment reads the list only when its view is created.
            storeMonitors(monitorList);
            VirtualScreenFragment fragment = new VirtualScreenFragment();

            fragment.setCloseListener(callback);
            return fragment;
        }

        public final void storeMonitors(List<VirtualScreen.MonitorMeta> list) {
            pendingMonitors = list;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VirtualScreenBinding binding2 = VirtualScreenBinding.inflate(inflater, container, false);

        List<VirtualScreen.MonitorMeta> pending = pendingMonitors;
        // Without a stored list the screen stays empty and no listener is set, so monitor taps do
        // nothing; the buttons below are still wired.
        if (pending != null) {
            binding2.virtualScreen.setMonitorList(pending);
            FragmentActivity fragmentActivity = getActivity();
            ScreenReceiverActivity screenReceiverActivity = null;
            if (fragmentActivity instanceof ScreenReceiverActivity) {
                screenReceiverActivity = (ScreenReceiverActivity) fragmentActivity;
            }

            if (screenReceiverActivity != null) {
                // Called after setMonitorList, since the rebuild only reapplies the view's own
                // stored index, which in a new view is 0.
                binding2.virtualScreen.setCurrentMonitor(screenReceiverActivity.getCurrentMonitor());
            }

            binding2.virtualScreen.setMonitorManagementListener(new VirtualScreen.MonitorManagementListener() {

                @Override
                public void onIconClicked(int monitorIndex) {
                    FragmentActivity fragmentActivity = getActivity();
                    ScreenReceiverActivity screenReceiverActivity = null;
                    if (fragmentActivity instanceof ScreenReceiverActivity) {
                        screenReceiverActivity = (ScreenReceiverActivity) fragmentActivity;
                    }

                    if (screenReceiverActivity != null) {
                        screenReceiverActivity.setMonitorOnRequested(true);
                    }

                    byte[] cmd = new byte[]{0, 10, 1};
                    ConnectionSession connection = ConnectionMaintainService.Companion.getConnection();
                    if (connection != null) {
                        connection.send(cmd);
                    }
                }

                @Override
                public void onSwitch(int monitorIndex) {
                    Log.e("ds", "monitor onSwitch " + monitorIndex);
                    FragmentActivity fragmentActivity = getActivity();
                    ScreenReceiverActivity screenReceiverActivity = null;
                    if (fragmentActivity instanceof ScreenReceiverActivity) {
                        screenReceiverActivity = (ScreenReceiverActivity) fragmentActivity;
                    }

                    // A tap on the monitor that is already current sends nothing, and so does any
                    // tap when the host is not a ScreenReceiverActivity.
                    if (screenReceiverActivity != null && screenReceiverActivity.getCurrentMonitor() != monitorIndex) {
                        // The index is cast to one byte, so values above 127 wrap: 200 becomes
                        // -56. The highlight is left unchanged here.
                        byte[] cmd = new byte[]{1, 5, (byte) monitorIndex};
                        ConnectionSession connection = ConnectionMaintainService.Companion.getConnection();
                        if (connection != null) {
                            connection.send(cmd);
                        }
                    }
                }
            });
        }

        VirtualScreenFragment fragment = this;
        binding2.closeButton.setOnClickListener(it -> onCloseClicked(fragment, it));
        binding2.monitorOffButton.setOnClickListener(it -> onMonitorOffClicked(fragment, it));
        binding = binding2;
        return binding2.getRoot();
    }

    public final void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Does nothing before onCreateView has stored the binding.
     */
    public final void setActiveMonitor(int monitor) {
        VirtualScreenBinding binding = this.binding;
        if (binding != null) {
            binding.virtualScreen.setCurrentMonitor(monitor);
        }

    }

    public final void setMonitors(List<VirtualScreen.MonitorMeta> list) {
        // Stored so that a view created later shows this list too; an existing view is rebuilt at
        // once.
        pendingMonitors = list;
        VirtualScreenBinding binding = this.binding;
        if (binding != null) {
            VirtualScreen virtualScreen = binding.virtualScreen;
            if (virtualScreen != null) {
                virtualScreen.setMonitorList(list);
            }
        }

    }

    static {
        FACTORY = new Factory();
    }
}
