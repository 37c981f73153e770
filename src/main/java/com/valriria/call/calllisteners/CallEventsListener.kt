/*
 * Declares every callback a Call can report to the caller: call state, participant state and
 * events, participants added, invited or joined, media flow, active and dominant speakers, and
 * remote audio and video tracks. A listener overrides only the callbacks it needs.
 */
package com.valriria.call.calllisteners

import com.valriria.call.Call
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantEvent
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/**
 * What a caller hears about a call, set with [Call.setListener]. Every method runs on the main
 * thread; each has an empty default.
 */
interface CallEventsListener {
    fun onCallStateChanged(call: Call, state: CallState) {}
    /**
     * Passes both the new and the previous participant state, so a listener can react to a
     * particular change such as Ringing to Joined.
     */
    fun onParticipantStateChanged(call: Call, participant: Participant, state: ParticipantState, previousState: ParticipantState) {}
    fun onParticipantEvent(call: Call, participant: Participant, event: ParticipantEvent) {}
    fun onParticipantAdded(call: Call, participant: Participant) {}
    /**
     * The plural form reports a batch of participants in one call, while onParticipantAdded
     * reports a single one.
     */
    fun onParticipantsAdded(call: Call, participants: List<Participant>) {}
    fun onParticipantsInvited(call: Call, participants: List<Participant>) {}
    fun onParticipantJoined(call: Call, participant: Participant) {}
    fun onMediaFlowChanged(call: Call, mediaFlow: MediaFlow) {}
    fun onActiveSpeakersChanged(call: Call, activeSpeakers: List<ActiveSpeakerInfo>) {}
    /**
     * The info is nullable, so a listener must handle the case where there is no dominant speaker.
     */
    fun onDominantSpeakerChanged(call: Call, info: ActiveSpeakerInfo?) {}
    /**
     * Added and removed tracks come as separate callbacks for video and for audio, each tied to
     * the participant that owns the track.
     */
    fun onRemoteVideoTrackAdded(call: Call, participant: Participant, videoTrack: VideoTrack) {}
    fun onRemoteVideoTrackRemoved(call: Call, participant: Participant, videoTrack: VideoTrack) {}
    fun onRemoteAudioTrackAdded(call: Call, participant: Participant, audioTrack: AudioTrack) {}
    fun onRemoteAudioTrackRemoved(call: Call, participant: Participant, audioTrack: AudioTrack) {}
}
