// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; a video track carries no frames.
package org.webrtc

class VideoTrack(id: String) : MediaStreamTrack(id) {
    override fun kind(): String = "video"
}
