/*
 * Stand-in for Android's org.webrtc (the Android WebRTC library is not served for the JVM): only the
 * members the app calls, handing on to dev.onvoid.webrtc (webrtc-java), which does the real work.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
    private final RTCDataChannel channel;
    /** Kept while registered: webrtc-java calls it back from native threads without holding it. */
    private RTCDataChannelObserver nativeObserver;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
        PeerConnectionFactory.LIVE.add(this);
    }

    public void registerObserver(Observer observer) {
        nativeObserver = new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }
            @Override public void onStateChange() {
                observer.onStateChange();
            }
            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        };
        channel.registerObserver(nativeObserver);
    }

    public String label() {
        return channel.getLabel();
    }

    public int id() {
        return channel.getId();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    /**
     * False when the channel is not open or the send fails, as on Android. As on Android, only the
     * buffer's remaining bytes go out (webrtc-java sends a heap buffer's whole array).
     */
    public boolean send(Buffer buffer) {
        try {
            ByteBuffer data = buffer.data;
            if (!data.hasArray() || data.arrayOffset() != 0 || data.position() != 0 || data.limit() != data.array().length) {
                byte[] bytes = new byte[data.remaining()];
                data.duplicate().get(bytes);
                data = ByteBuffer.wrap(bytes);
            }
            channel.send(new RTCDataChannelBuffer(data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean closed;

    /** Closing twice is a no-op, as on Android (webrtc-java throws on a second close). */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        channel.close();
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }
}
