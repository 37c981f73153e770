package com.valriria.call

import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.identity
import com.valriria.extensions.isMe
import com.valriria.extensions.toCallParticipant
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.Participant as SCTParticipant
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class Call {

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            // Throws if the local participant has not been set yet.
            return _localParticipant.identity
        }
    }

    private lateinit var _sessionId: String

    /**
     * Parameter to determine the type of interaction between participants (e.g. SFU).
     */
    private lateinit var _mediaFlow: MediaFlow

    private var _metadata: Map<String, String>? = null

    /**
     * Parameter to find out who created the call
     */
    private lateinit var _createdBy: String

    private lateinit var _localParticipant: Participant

    private lateinit var id: String
    private lateinit var participants: List<Participant>

    private var callConnectionClient: CallConnectionClient? = null
    private var screenShareMediaManager: ScreenShareMediaManager? = null
    private lateinit var _state: CallState

    private fun handleInvitedParticipant(invitedParticipants: List<SCTParticipant>) {
        val invited = ArrayList<Participant>()
        invitedParticipants.forEach { invitedParticipant ->
            // Without a clientId the participant is matched by id only
            val existParticipants = synchronized(participants) {
                participants.filter {
                    it.id == invitedParticipant.id && (invitedParticipant.clientId.isEmpty() || it.clientId == invitedParticipant.clientId)
                }
            }
            if (existParticipants.isEmpty()) {
                val participant = invitedParticipant.toCallParticipant()
                // Only participants the list accepted are reported as invited.
                if (addRemoteParticipantToList(participant))
                    invited.add(participant)
            } else {
                // Participants already Joined or Ringing keep their state; only those in other
                // states take the invited state.
                existParticipants.filter { it.state != ParticipantState.Joined && it.state != ParticipantState.Ringing }
                    .forEach { participant ->
                        updateCallParticipantState(participant, invitedParticipant.state, true)
                    }
            }
        }
        if (invited.isNotEmpty())
            notifyCallEventChange { it.onParticipantsInvited(this, invited) }

    }

    private fun onJoinSignal(signal: Signal) {
        val (id, clientId) = signal.fromIdentity()
        // A signal whose sender is not among its participants is ignored.
        val participant = signal.participants.find { it.id == id && it.clientId == clientId }
                ?: return
        val callParticipant = participant.toCallParticipant()
        // The local user's own join signal is skipped, so it is never stored as a remote
        // participant.
        if (callParticipant.isMe(currentUserIdentity())) {
            return
        }

        upsertParticipant(callParticipant)
    }

    private fun onClosedSignal(signal: Signal) {
        endCallWithReason(EndCallReason.Closed(signal.metadata["reason"]))
    }

    internal fun setLocalParticipantTracks(localAudioTracks: List<SCTAudioTrack>, localVideoTracks: List<SCTVideoTrack>) {
        // The lists are copied, so later changes to the caller's lists do not reach the
        // participant.
        _localParticipant = _localParticipant.copy(
            videoTracks = ArrayList(localVideoTracks),
            audioTracks = ArrayList(localAudioTracks)
        )
    }

    internal fun updateCallOnSync(call: CallData) {
        scope.launch {
            _sessionId = call.sessionId
            _metadata = call.metadata
            _createdBy = call.createdBy

            val result = updateMediaFlowAndNotifyIfNeeded(call.mediaFlow)
            val mediaFlowChanged = result
            if (mediaFlowChanged && _mediaFlow == MediaFlow.SFU) {
                callConnectionClient?.handleSwitchCall()
            }

            val participantsStrings = call.participants?.map { it.toString() }
            CallLog.d("CallSync", "updateCallOnSync: $participantsStrings, callId: $id")

            val participantsToAdd = ArrayList<SCTParticipant>()
            val participantsToConnect = ArrayList<SCTParticipant>()
            call.participants?.forEach { newState ->
                val participant = newState.toCallParticipant()

                // If the sync reports the local user as Left, the call ends and the whole sync
                // stops at once, so later participants are not processed and pending additions are
                // neither stored nor notified.
                if (participant.isMe(this@Call.currentUserIdentity())) {
                    if (participant.state == ParticipantState.Left) {
                        endCallWithReason(EndCallReason.Left)
                        return@launch
                    }
                    return@forEach
                }

                val existParticipant = tryToFindParticipant(newState.id, newState.clientId)
                if (existParticipant == null) {
                    participantsToAdd.add(newState)
                } else {
                    // Ignore participant without clientId
                    if (newState.clientId.isEmpty())
                        return@forEach

                    updateCallParticipantAndNotifyUpdates(participant)
                    // After a media flow change every known participant with a clientId is
                    // reconnected, not only those that have Joined.
                    if (newState.state == ParticipantState.Joined || mediaFlowChanged)
                        participantsToConnect.add(newState)
                }
            }

            if (participantsToAdd.isNotEmpty()) {
                val addedParticipants = participantsToAdd.map { it.toCallParticipant() }
                addParticipantsToList(addedParticipants)
                notifyCallEventChange { it.onParticipantsAdded(this@Call, addedParticipants) }
            }

            // New participants go into the list in any state, but connections are made only while
            // the call is Connected.
            if (state == CallState.Connected) {
                // The two lists never overlap: a participant goes into participantsToAdd only when
                // no match was found.
                val needToConnect = participantsToAdd + participantsToConnect
                if (needToConnect.isNotEmpty())
                    callConnectionClient?.connectToParticipantsOnSync(participantsToAdd + participantsToConnect, result)
            }
        }
    }

    internal fun endCallWithReason(reason: EndCallReason) {
        // Sources are torn down before states are released and the state is set. This also cancels
        // coroutines started in scope, so later updates from them stop at their next suspension
        // point.
        clearCallSources()
        releaseParticipantsStates(reason)

        // An already Closed call keeps its state, so ending it again does not overwrite the first
        // reason.
        if (_state !is CallState.Closed)
            set_state(reason.state)

        CallLog.d("Call", "endCallWithReason: $reason, callId: $id, state: $_state")
    }

    private fun clearCallSources() {
        scope.coroutineContext.cancelChildren()
        activeSpeakerManager.stop()
        callConnectionClient?.destroy()
        // Cleared so later calls through the client become no-ops.
        callConnectionClient = null
        screenShareMediaManager?.stopScreenShare()
        transport.clearCallSignals(id)
        _localParticipant.clearTracks()
    }

    private suspend fun setVideoEnabledImpl(enabled: Boolean) {
        // Skips the client call when the value is unchanged.
        if (enabled == _localParticipant.videoEnabled)
            return

        _localParticipant = _localParticipant.copy(videoEnabled = enabled)
        callConnectionClient?.videoEnable(enabled)
    }

    private suspend fun switchToSfuImpl(callBack: (Result<Boolean>) -> Unit) {
        sendEventOrAddToPending(
            run = {
                val result = callConnectionClient?.let {
                    val result = it.switchCallType()
                    if (result.isSuccess)
                        // The media flow changes only after a successful switch.
                        updateMediaFlowAndNotifyIfNeeded(MediaFlow.SFU)
                    result
                }
                callBack.invoke(result ?: Result.failure(Exception("Failed to switch to SFU")))
            },
            addToPendingEvent = { PendingCallEvent.SwitchMediaFlow(callBack) },
            throwIfNotPermission = { it is PendingCallEvent.SwitchMediaFlow }
        )
    }

}
