/*
 * Stand-in for Android's org.webrtc (the Android WebRTC library is not served for the JVM): only the
 * members the app calls, handing on to dev.onvoid.webrtc (webrtc-java), which does the real work.
 */
package org.webrtc;

/** Carries nothing here: the app opens a data channel only, without media. */
public class RtpReceiver {
}
