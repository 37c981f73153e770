/*
 * Holds one participant's flags, call state, connection state and remote tracks. The flags and
 * states are vals and change only through copy. The two track lists are vars that the synchronized
 * methods replace with new lists. A copy therefore keeps the lists the original had when it was
 * copied. Because the lists are constructor properties, they also take part in equals and
 * hashCode.
 */
package com.valriria.call.data

import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.sceyt.chat.models.signal.ParticipantState
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/**
 * A participant of a call. Copies are made for every state change; the track methods change the
 * stored participant in place.
 */
data class Participant(
    val id: String,
    val clientId: String = "",
    val muted: Boolean = false,
    val onHold: Boolean = false,
    val videoEnabled: Boolean = false,
    val screenSharing: Boolean = false,
    val state: ParticipantState = ParticipantState.Idle,
    val previousState: ParticipantState = ParticipantState.Idle,
    val reason: String? = null,
    val connectionState: ParticipantConnectionState = ParticipantConnectionState.Idle,
    var videoTracks: List<SCTVideoTrack> = emptyList(),
    var audioTracks: List<SCTAudioTrack> = emptyList(),
) {
    /**
     * Locks on this instance only, so a copy has its own lock and its own lists.
     */
    @Synchronized
    fun addVideoTrack(track: SCTVideoTrack) {
        // Builds a new list instead of changing the old one, so anyone still holding the old list
        // sees no change.
        videoTracks = videoTracks + track
    }

    @Synchronized
    fun removeVideoTrack(track: VideoTrack): Boolean {
        // Drops every wrapper whose track equals the given one. For example, three tracks with one
        // match leave two, and the method returns true.
        val remaining = videoTracks.filter { it.videoTrack != track }
        return (remaining.size != videoTracks.size).also { videoTracks = remaining }
    }

    @Synchronized
    fun addAudioTrack(track: SCTAudioTrack) {
        audioTracks = audioTracks + track
    }

    @Synchronized
    fun removeAudioTrack(track: AudioTrack): Boolean {
        val remaining = audioTracks.filter { it.audioTrack != track }
        return (remaining.size != audioTracks.size).also { audioTracks = remaining }
    }

    /**
     * Empties both lists under a single lock.
     */
    @Synchronized
    fun clearTracks() {
        videoTracks = emptyList()
        audioTracks = emptyList()
    }
}
