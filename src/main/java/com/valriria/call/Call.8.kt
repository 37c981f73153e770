package com.valriria.call

import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.identity
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.rtclisteners.CallEventListener
import com.valriria.rtcclient.rtclisteners.ParticipantListener
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class Call(
    val id: String
) {
    private var _localParticipant: Participant

    /**
     * Each connection callback becomes the matching ParticipantConnectionState for that id and
     * clientId.
     */
    inner class CallEventListenerImpl : CallEventListener {
        override fun onParticipantDisconnected(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Disconnected)
        }

        override fun onParticipantReconnecting(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Reconnecting)
        }

        override fun onParticipantConnected(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Connected)
        }

        override fun onParticipantConnecting(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Connecting)
        }
    }

    inner class ParticipantListenerImpl : ParticipantListener {
        override fun onAudioChanged(isEnabled: Boolean) {
            notifyCallEventChange {
                onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Mute(!isEnabled))
            }
            // The listener event goes out before the mute signal, which is only launched on scope
            // and may finish later. Mute carries the inverse of isEnabled.
            scope.launch {
                sendMuteSignal(!isEnabled)
            }
        }

        override fun onVideoChanged(isEnabled: Boolean, videoTrack: SCTVideoTrack) {
            notifyCallEventChange {
                onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Video(isEnabled, videoTrack))
            }
            // The video signal is launched on scope after listeners are notified, so it can
            // complete after the event.
            scope.launch {
                sendVideoEnabledSignal(isEnabled)
            }
        }

        override fun onRemoteVideoTrackAdded(id: String, clientId: String, videoTrack: VideoTrack) {
            // Tracks for an unknown id and clientId pair are dropped with no event.
            val participant = findParticipant(id, clientId) ?: return
            participant.addVideoTrack(SCTVideoTrack(videoTrack))
            notifyCallEventChange {
                onRemoteVideoTrackAdded(this@Call, participant, videoTrack)
            }
        }

        override fun onRemoteVideoTrackRemoved(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            // Listeners are notified only when removeVideoTrack returns true, so repeated removals
            // send no event.
            if (participant.removeVideoTrack(videoTrack)) {
                notifyCallEventChange {
                    onRemoteVideoTrackRemoved(this@Call, participant, videoTrack)
                }
            }
        }

        override fun onRemoteAudioTrackAdded(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            participant.addAudioTrack(SCTAudioTrack(audioTrack))
            // A participant joins active-speaker tracking only once an audio track arrives.
            activeSpeakerManager.addParticipant(participant)
            notifyCallEventChange {
                onRemoteAudioTrackAdded(this@Call, participant, audioTrack)
            }
        }

        override fun onRemoteAudioTrackRemoved(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            // The participant leaves active-speaker tracking and listeners are notified only when
            // removeAudioTrack returns true.
            if (participant.removeAudioTrack(audioTrack)) {
                activeSpeakerManager.removeParticipant(participant)
                notifyCallEventChange {
                    onRemoteAudioTrackRemoved(this@Call, participant, audioTrack)
                }
            }
        }

        override fun onPeerConnectionClosed(id: String, clientId: String) {
            val participant = findParticipant(id, clientId) ?: return
            // Tracks are cleared and speaker tracking is dropped here, but no listener event is
            // sent for the removed tracks.
            participant.clearTracks()
            activeSpeakerManager.removeParticipant(participant)
        }
    }

    companion object {
        // Identity of the local participant of the given call.
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            return _localParticipant.identity
        }
    }
}
