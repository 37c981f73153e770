/*
 * Per-participant changes passed to onParticipantEvent. The track in Video is optional and
 * defaults to null.
 */
package com.valriria.call.data

import com.valriria.call.tracks.SCTVideoTrack

sealed class ParticipantEvent {
    data class Mute(val muted: Boolean) : ParticipantEvent()
    data class Hold(val hold: Boolean) : ParticipantEvent()
    data class ScreenShare(val enabled: Boolean) : ParticipantEvent()
    data class Video(val enabled: Boolean, val videoTrack: SCTVideoTrack? = null) : ParticipantEvent()
}
