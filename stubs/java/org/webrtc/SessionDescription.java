/*
 * Stand-in for Android's org.webrtc (the Android WebRTC library is not served for the JVM): only the
 * members the app calls, handing on to dev.onvoid.webrtc (webrtc-java), which does the real work.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    static SessionDescription fromNative(RTCSessionDescription description) {
        return new SessionDescription(Type.valueOf(description.sdpType.name().replace("PR_ANSWER", "PRANSWER")), description.sdp);
    }

    RTCSessionDescription toNative() {
        return new RTCSessionDescription(RTCSdpType.valueOf(type.name().replace("PRANSWER", "PR_ANSWER")), description);
    }

    /** The ordinal is what the app sends as the type byte: 0 offer, 1 pranswer, 2 answer. */
    public enum Type { OFFER, PRANSWER, ANSWER }
}
