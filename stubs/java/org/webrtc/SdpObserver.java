/*
 * Stand-in for Android's org.webrtc (the Android WebRTC library is not served for the JVM): only the
 * members the app calls, handing on to dev.onvoid.webrtc (webrtc-java), which does the real work.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
