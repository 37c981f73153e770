// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; a candidate is only carried, never used for a connection.
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}
