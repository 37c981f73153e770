// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; the audio level is a number set by code, mirrored by remote tracks.
package org.webrtc

class AudioTrack(id: String) : MediaStreamTrack(id) {
    private var ownLevel = 0.0

    /**
     * The audio level this track carries, 0.0..1.0 (values are clamped). Set it on a local track;
     * a remote track reads its source's level (0.0 when the source is disabled or missing) and
     * ignores what is set on it.
     */
    var level: Double
        get() {
            if (!isRemote) return ownLevel
            val source = source() as? AudioTrack ?: return 0.0
            return if (source.enabled()) source.level else 0.0
        }
        set(value) {
            ownLevel = value.coerceIn(0.0, 1.0)
        }

    override fun kind(): String = "audio"
}
