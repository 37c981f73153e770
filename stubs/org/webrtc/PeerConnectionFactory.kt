// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; the factory makes plain in-JVM objects.
package org.webrtc

class PeerConnectionFactory private constructor() {
    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(rtcConfig.iceTransportsType, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id).also { LocalTracks.register(it) }

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id).also { LocalTracks.register(it) }
}
