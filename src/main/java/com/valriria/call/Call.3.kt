package com.valriria.call

import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.identity
import com.valriria.extensions.toIdentity
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class Call(val id: String) {
    private var callConnectionClient: CallConnectionClient? = null
    private val participants = mutableListOf<Participant>()
    private lateinit var _mediaFlow: MediaFlow

    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()
    private lateinit var _localParticipant: Participant
    private fun onScreenShareStarted(track: SCTVideoTrack) {
        scope.launch {
            // The mutex keeps start and stop from interleaving, so the saved tracks and
            // _localParticipant are always changed together.
            screenShareMutex.withLock {
                setVideoEnabledImpl(false)
                callConnectionClient?.replaceLocaleVideoTrack(track, true)
                // The camera tracks are saved before they are replaced, so that stopping the
                // screen share can restore them.
                oldVideoTracks.addAll(_localParticipant.videoTracks)
                _localParticipant = _localParticipant.copy(videoTracks = listOf(track), screenSharing = true)
                notifyCallEventChange {
                    it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(true))
                }
                sendScreenShareStarted(true)
            }
        }
    }
    private fun onScreenShareStopped() {
        scope.launch {
            screenShareMutex.withLock {
                // Stopping when no share is active does nothing. The return leaves the coroutine,
                // and withLock still releases the mutex.
                if(!_localParticipant.screenSharing) return@launch
                // Only the first saved track goes back to the connection, but the participant gets
                // the whole saved list. If nothing was saved, the connection track is left as it
                // is.
                oldVideoTracks.firstOrNull()?.let {
                    callConnectionClient?.replaceLocaleVideoTrack(it, false)
                }
                // toList copies the list first, so the clear on the next line does not empty the
                // participant's tracks.
                _localParticipant = _localParticipant.copy(videoTracks = oldVideoTracks.toList(), screenSharing = false)
                oldVideoTracks.clear()
                notifyCallEventChange {
                    it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(false))
                }
                sendScreenShareStarted(false)
            }
        }
    }

    private fun onParticipantVideoChanged(id: String, clientId: String, isEnabled: Boolean) {
        val participant = updateCallParticipant(id, clientId) {
            it.copy(videoEnabled = isEnabled)
        } ?: return
        notifyCallEventChange {
            it.onParticipantEvent(this, participant, ParticipantEvent.Video(isEnabled))
        }
    }

    private fun onParticipantScreenShareChanged(id: String, clientId: String, isEnabled: Boolean) {
        val participant = updateCallParticipant(id, clientId) {
            it.copy(screenSharing = isEnabled)
        } ?: return
        notifyCallEventChange {
            it.onParticipantEvent(this, participant, ParticipantEvent.ScreenShare(isEnabled))
        }
    }

    private fun onParticipantMuteChanged(id: String, clientId: String, mute: Boolean) {
        val participant = updateCallParticipant(id, clientId) {
            it.copy(muted = mute)
        } ?: return
        notifyCallEventChange {
            it.onParticipantEvent(this, participant, ParticipantEvent.Mute(mute))
        }
    }

    private fun onParticipantHoldChanged(id: String, clientId: String, hold: Boolean) {
        val participant = updateCallParticipant(id, clientId) {
            it.copy(onHold = hold)
        } ?: return
        notifyCallEventChange {
            it.onParticipantEvent(this, participant, ParticipantEvent.Hold(hold))
        }
    }

    private fun onRingingSignal(signal: Signal) {
        val participantIdentity = signal.fromIdentity()
        val updatedParticipant =
            updateParticipantClientId(participantIdentity.id, participantIdentity.clientId)
        // A ringing signal from an unknown participant adds that participant instead of being
        // dropped.
        if (updatedParticipant != null) {
            updatedParticipant.updateCallParticipantState(
                ParticipantState.Ringing,
                true
            )
        } else {
            addNewParticipantAndNotifyStateChange(participantIdentity, ParticipantState.Ringing, null)
        }
    }

    private fun onDeclineSignal(signal: Signal) {
        signal.fromIdentity().also { participantIdentity ->
            val updatedParticipant =
                updateParticipantClientId(participantIdentity.id, participantIdentity.clientId)
            if (updatedParticipant != null) {
                updatedParticipant.updateCallParticipantStates(
                    ParticipantState.Declined,
                    ParticipantConnectionState.Idle,
                    signal.metadata["reason"],
                    true
                )
            } else {
                addNewParticipantAndNotifyStateChange(
                    newState = ParticipantState.Declined,
                    participantIdentity = participantIdentity,
                    reason = signal.metadata["reason"]
                )
            }
        }
    }

    private fun addNewParticipantAndNotifyStateChange(participantIdentity: ParticipantIdentity, newState: ParticipantState, reason: String?) {
        val newParticipant = Participant(
            id = participantIdentity.id,
            clientId = participantIdentity.clientId
        )
        // Listeners hear about an added participant before its first state change. A participant
        // that was not added sends neither event.
        if (addRemoteParticipantToList(newParticipant)) {
            notifyCallEventChange {
                it.onParticipantAdded(this, newParticipant)
            }
            newParticipant.updateCallParticipantState(newState, true, reason)
        }
    }

    private fun onLeaveSignal(signal: Signal) {
        signal.fromIdentity().also { participantIdentity ->
            if (participantIdentity.id == _localParticipant.id && participantIdentity.clientId == _localParticipant.clientId) {
                endCallWithReason(EndCallReason.Left)
                return
            }
            val updatedParticipant =
                updateParticipantClientId(participantIdentity.id, participantIdentity.clientId)
            // A leave from an unknown participant is ignored. Unlike ringing and decline, it adds
            // no one.
            if (updatedParticipant != null) {
                updatedParticipant.updateCallParticipantStates(ParticipantState.Left, ParticipantConnectionState.Idle, notify = true)
            }
        }
    }

    private fun onNoAnswerSignal(signal: Signal) {
        signal.participants.forEach {
            val participantIdentity = it.identity
            // This compares the user id only, so a no-answer for any of the local user's devices
            // ends the call. return@forEach moves on to the next entry instead of stopping the
            // loop.
            if(participantIdentity.id == _localParticipant.id) {
                endCallWithReason(EndCallReason.NoAnswer)
                return@forEach
            }
            val participant = tryToFindParticipant(participantIdentity.id, participantIdentity.clientId)
            if (participant != null) {
                participant.updateCallParticipantStates(ParticipantState.NoAnswer, ParticipantConnectionState.Idle, notify = true)
            }
        }
    }

    private fun onMediaFlowChangedSignal(signal: Signal) {
        val mediaFlow = signal.mediaFlow
        updateMediaFlowAndNotifyIfNeeded(mediaFlow)
    }
    private fun updateMediaFlowAndNotifyIfNeeded(mediaFlow: MediaFlow): Boolean {
        // This checks identity, not equality. An equal but separate MediaFlow instance still
        // replaces the old one and notifies listeners.
        if (_mediaFlow === mediaFlow)
            return false
        _mediaFlow = mediaFlow
        notifyCallEventChange {
            it.onMediaFlowChanged(this, _mediaFlow)
        }
        return true
    }

    private fun onInviteSignal(signal: Signal) {
        // An invite to the local user is only accepted while the call is idle. Other invites add
        // the listed participants to the call.
        val isInviteToCall = signal.toIdentity().id == _localParticipant.id
        if (isInviteToCall) {
            if (state !is CallState.Idle)
                return
            _localParticipant = _localParticipant.withUpdatedStates(
                state = ParticipantState.Idle,
                connectionState = ParticipantConnectionState.Idle,
                notify = true)
            // Other devices of the local user that were invited as well
            val carbonUsers = signal.participants?.filter {
                it.id == _localParticipant.id && it.clientId != _localParticipant.clientId
            }
            if (!carbonUsers.isNullOrEmpty()) {
                handleInvitedParticipant(carbonUsers)
            }
        } else
            signal.participants?.let { handleInvitedParticipant(it) }
    }
}
