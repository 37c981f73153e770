// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; a remote track mirrors the local track of the same id.
package org.webrtc

import java.util.concurrent.ConcurrentHashMap

/**
 * A track. Local tracks (made by [PeerConnectionFactory]) are registered process-wide by id.
 * A remote track (made by a [PeerConnection]) has the id of the track the remote side sends and
 * mirrors the registered local track of that id live: it is enabled only if it and that source are.
 */
abstract class MediaStreamTrack(private val id: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var enabledFlag = true

    /** True for a track made by a PeerConnection for what the remote side sends. */
    internal var isRemote = false

    fun id(): String = id

    abstract fun kind(): String

    fun enabled(): Boolean = enabledFlag && (source()?.enabled() ?: true)

    fun setEnabled(enabled: Boolean): Boolean {
        enabledFlag = enabled
        return true
    }

    /** Unregisters a local track; a remote track of this id then has no source. */
    fun dispose() {
        if (!isRemote) LocalTracks.unregister(this)
    }

    /** For a remote track: the registered local track it mirrors, or null. */
    internal fun source(): MediaStreamTrack? = if (isRemote) LocalTracks.find(id, kind()) else null
}

/** Process-wide registry of the tracks made by the factory, by id. */
internal object LocalTracks {
    private val tracks = ConcurrentHashMap<String, MediaStreamTrack>()

    fun register(track: MediaStreamTrack) {
        tracks[track.id()] = track
    }

    fun unregister(track: MediaStreamTrack) {
        tracks.remove(track.id(), track)
    }

    fun find(id: String, kind: String): MediaStreamTrack? = tracks[id]?.takeIf { it.kind() == kind }
}
