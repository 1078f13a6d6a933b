/*
 * Stand-in for Android's org.webrtc (the Android WebRTC library is not served for the JVM): only the
 * members the app calls, handing on to dev.onvoid.webrtc (webrtc-java), which does the real work.
 */
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
    private final RTCPeerConnection peer;
    /** webrtc-java calls its observers back from native threads without holding them: they are kept here. */
    private final PeerConnectionObserver nativeObserver;
    private final java.util.Set<Object> pendingObservers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        nativeObserver = new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER")));
            }
            @Override public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }
            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }
            @Override public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }
            @Override public void onDataChannel(RTCDataChannel channel) {
                observer.onDataChannel(new DataChannel(channel));
            }
            @Override public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }
        };
        peer = factory.createPeerConnection(configuration.toNative(), nativeObserver);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit nativeInit = new RTCDataChannelInit();
        nativeInit.ordered = init.ordered;
        return new DataChannel(peer.createDataChannel(label, nativeInit));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        CreateSessionDescriptionObserver created = new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription description) {
                pendingObservers.remove(this);
                observer.onCreateSuccess(SessionDescription.fromNative(description));
            }
            @Override public void onFailure(String error) {
                pendingObservers.remove(this);
                observer.onCreateFailure(error);
            }
        };
        pendingObservers.add(created);
        peer.createOffer(new RTCOfferOptions(), created);
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        peer.setLocalDescription(description.toNative(), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        peer.setRemoteDescription(description.toNative(), setObserver(observer));
    }

    private SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        SetSessionDescriptionObserver set = new SetSessionDescriptionObserver() {
            @Override public void onSuccess() {
                pendingObservers.remove(this);
                observer.onSetSuccess();
            }
            @Override public void onFailure(String error) {
                pendingObservers.remove(this);
                observer.onSetFailure(error);
            }
        };
        pendingObservers.add(set);
        return set;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        peer.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    private boolean closed;

    /** Closing twice is a no-op, as on Android (webrtc-java throws on a second close). */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        peer.close();
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        final String url, username, password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username, password;

            Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        private final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = new ArrayList<>(iceServers);
        }

        dev.onvoid.webrtc.RTCConfiguration toNative() {
            dev.onvoid.webrtc.RTCConfiguration configuration = new dev.onvoid.webrtc.RTCConfiguration();
            for (IceServer server : iceServers) {
                RTCIceServer nativeServer = new RTCIceServer();
                nativeServer.urls = Collections.singletonList(server.url);
                if (server.username != null) nativeServer.username = server.username;
                if (server.password != null) nativeServer.password = server.password;
                configuration.iceServers.add(nativeServer);
            }
            return configuration;
        }
    }
}
