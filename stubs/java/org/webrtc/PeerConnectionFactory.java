/*
 * Stand-in for Android's org.webrtc (the Android WebRTC library is not served for the JVM): only the
 * members the app calls, handing on to dev.onvoid.webrtc (webrtc-java), which does the real work.
 */
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    /** One native factory serves every connection; peers are closed, the factory lives as long as the process. */
    private static dev.onvoid.webrtc.PeerConnectionFactory shared;
    /**
     * The peers and channels made here: their native halves, never disposed (the factory lives as long
     * as the process), may still call back after the app has dropped them, so they stay reachable.
     */
    static final java.util.List<Object> LIVE = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private static synchronized dev.onvoid.webrtc.PeerConnectionFactory shared() {
        if (shared == null) shared = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
        return shared;
    }

    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        PeerConnection peer = new PeerConnection(shared(), configuration, observer);
        LIVE.add(peer);
        return peer;
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
