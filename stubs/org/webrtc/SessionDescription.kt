// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; a description is plain text made by PeerConnection.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}
