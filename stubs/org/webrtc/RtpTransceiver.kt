// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; senders and receivers only hold tracks.
package org.webrtc

class RtpSender internal constructor(private var track: MediaStreamTrack?) {
    /** Replaces the track; takeOwnership is accepted and ignored. */
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        this.track = track
        return true
    }

    fun track(): MediaStreamTrack? = track
}

class RtpReceiver internal constructor() {
    internal var remoteTrack: MediaStreamTrack? = null

    /** The remote track, null until the remote side sends one. */
    fun track(): MediaStreamTrack? = remoteTrack
}

class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    var direction: RtpTransceiverDirection,
    val sender: RtpSender,
    val receiver: RtpReceiver,
    val mid: String,
) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit @JvmOverloads constructor(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV)
}
