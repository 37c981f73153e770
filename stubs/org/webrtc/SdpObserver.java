// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; SDP results are reported synchronously with non-null values.
package org.webrtc;

/** Receives the results of createOffer/createAnswer and setLocalDescription/setRemoteDescription. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
