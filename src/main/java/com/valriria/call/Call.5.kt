package com.valriria.call

import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.statemachines.ParticipantStateMachine
import com.valriria.extensions.identity
import com.valriria.extensions.toCallParticipant
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.sceyt.chat.models.signal.ParticipantState
import java.util.Collections

/**
 * Represents a call with its participants.
 */
class Call(
    private var callConnectionClient: CallConnectionClient? = null,
) {
    private var _sessionId: String = ""
    private val participants = Collections.synchronizedList(mutableListOf<Participant>())

    private suspend fun addParticipantsImpl(participantIds: List<String>) {
        // Any pending add that shares at least one id with this request is replaced by this
        // request.
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.AddParticipant && it.participants.any { participantIds.contains(it) }
        }, addToPending = {
            PendingCallEvent.AddParticipant(participantIds)
        }, doIfSessionCreated = {
            callConnectionClient?.sendInvite(participantIds)?.onSuccess { newParticipants ->
                val list = newParticipants.map { it.toCallParticipant() }
                // The participants are stored before listeners are told, so a lookup from the
                // callback finds them.
                addParticipantsToList(list)
                notifyCallEventChange { onParticipantsAdded(this@Call, list) }
            }?.onFailure { error ->
                CallLog.e("Call", "Failed to invite participants: ${error.message}")
            }
        })
    }

    private suspend fun inviteParticipantImpl(participantId: String) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.Invite && it.participant == participantId
        }, addToPending = {
            PendingCallEvent.Invite(participantId)
        }, doIfSessionCreated = {
            callConnectionClient?.sendInvite(listOf(participantId))?.onSuccess { newParticipants ->
                handleInvitedParticipant(newParticipants)
            }
        })
    }

    private suspend fun sendScreenShareStarted(started: Boolean) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.ScreenShare
        }, addToPending = {
            PendingCallEvent.ScreenShare(started)
        }, doIfSessionCreated = { connectionClient ->
            connectionClient.sendScreenShareStarted(started)
        }
        )
    }

    internal suspend fun sendVideoEnabledSignal(enabled: Boolean) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.Video
        }, addToPending = {
            PendingCallEvent.Video(enabled)
        }, doIfSessionCreated = { connectionClient ->
            connectionClient.sendVideoEnabled(enabled)
        }
        )
    }

    internal suspend fun sendMuteSignal(muted: Boolean) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.Mute
        }, addToPending = {
            PendingCallEvent.Mute(muted)
        }, doIfSessionCreated = { connectionClient ->
            connectionClient.sendMute(muted)
        })
    }

    private suspend fun sendHoldSignal(hold: Boolean) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.Hold
        }, addToPending = {
            PendingCallEvent.Hold(hold)
        }, doIfSessionCreated = { connectionClient ->
            connectionClient.sendHold(hold)
        })
    }

    // Sends right away once a session exists, otherwise queues the event and drops older matching ones
    private suspend fun sendEventOrAddToPending(
        doIfSessionCreated: suspend (CallConnectionClient) -> Unit,
        addToPending: () -> PendingCallEvent,
        removeOldPredicate: (PendingCallEvent) -> Boolean,
    ) {
        // A blank session id means no session yet. In that case the event is queued instead of
        // sent.
        if (_sessionId.isNotBlank()) {
            callConnectionClient?.let { doIfSessionCreated(it) }
        } else {
            // The read-remove-add sequence runs under one lock so that two callers cannot both
            // keep an outdated event of the same kind.
            synchronized(pendingEvents) {
                val event = addToPending()
                // Older pending events of the same kind are dropped before the new one is queued,
                // so only the latest value is sent once the session exists. For example, queuing
                // mute true and then mute false leaves only the false event.
                pendingEvents.removeAll { removeOldPredicate(it) }
                pendingEvents.add(event)
                CallLog.d("Call", "Event added to pending: $event")
            }
        }
    }

    private fun updateCallParticipantState(
        participant: Participant,
        state: ParticipantState,
        notifyIfUpdated: Boolean,
        reason: String? = null,
    ): Participant? = updateCallParticipant(participant.id, participant.clientId) {
        withUpdatedState(it, state, reason, notifyIfUpdated)
    }

    // Force update the participant state without validating the state transition
    private fun forceUpdateCallParticipantState(
        participant: Participant,
        state: ParticipantState,
        notifyIfUpdated: Boolean,
        reason: String? = null,
    ): Participant? = updateCallParticipant(participant.id, participant.clientId) {
        // The current state becomes previousState here, so a notification fires exactly when the
        // new state differs from the stored one.
        it.copy(
            state = state,
            previousState = it.state,
            reason = reason,
        ).updateIfChanged(notifyIfUpdated)
    }

    private fun updateCallParticipantConnectionState(
        participant: Participant,
        connectionState: ParticipantConnectionState,
        notifyIfUpdated: Boolean,
    ): Participant? = updateCallParticipant(participant.id, participant.clientId) {
        withUpdatedConnectionState(it, connectionState, notifyIfUpdated)
    }

    private fun updateCallParticipantConnectionState(
        id: String,
        clientId: String,
        connectionState: ParticipantConnectionState,
        notifyIfUpdated: Boolean = true,
    ): Participant? = updateCallParticipant(id, clientId) {
        withUpdatedConnectionState(it, connectionState, notifyIfUpdated)
    }

    private fun updateCallParticipantStates(
        participant: Participant,
        state: ParticipantState,
        connectionState: ParticipantConnectionState,
        reason: String? = null,
        notifyIfUpdated: Boolean = true,
    ): Participant? = updateCallParticipant(participant.id, participant.clientId) {
        withUpdatedStates(it, state, connectionState, reason, notifyIfUpdated)
    }

    /**
     * The state transition is validated first. The connection state transition is then applied to
     * that result.
     */
    private fun withUpdatedStates(
        participant: Participant,
        newState: ParticipantState,
        newConnectionState: ParticipantConnectionState,
        reason: String? = null,
        notifyIfUpdated: Boolean = true,
    ) = withUpdatedConnectionState(
        withUpdatedState(
            participant = participant,
            newState = newState,
            reason = reason,
            notifyIfUpdated = notifyIfUpdated
        ),
        newState = newConnectionState
    )

    private fun withUpdatedState(
        participant: Participant,
        newState: ParticipantState,
        reason: String? = null,
        notifyIfUpdated: Boolean = true,
    ) = ParticipantStateMachine.validateStateTransition(participant, newState) { validated ->
        validated.copy(
            reason = reason,
        ).updateIfChanged(notifyIfUpdated)
    }

    private fun withUpdatedConnectionState(
        participant: Participant,
        newState: ParticipantConnectionState,
        notifyIfUpdated: Boolean = true,
    ) = ParticipantStateMachine.validateConnectionStateTransition(participant, newState) { validated ->
        validated.updateIfChanged(notifyIfUpdated)
    }

    private fun Participant.updateIfChanged(notifyIfUpdated: Boolean): Participant {
        // A notification fires only when the state differs from previousState. Listeners receive a
        // copy, not the stored instance.
        if (state != previousState && notifyIfUpdated)
            onParticipantStateChanged(copy(), state, previousState)
        return this
    }

    private fun updateCallParticipant(
        participantId: String,
        clientId: String,
        update: (Participant) -> Participant,
    ): Participant? = synchronized(participants) {
        // A participant is matched on both id and clientId. If nothing matches, null is returned
        // and no update or speaker refresh happens.
        val index = participants.indexOfFirst { it.id == participantId && it.clientId == clientId }
        if (index < 0) return null
        val updated = update(participants[index])
        participants[index] = updated
        // The active speaker manager gets every stored change, so its copy stays in step with the
        // list.
        activeSpeakerManager.updateParticipant(updated)
        updated
    }

    private fun upsertParticipant(participant: Participant) {
        val existParticipant = tryToFindParticipant(participant.id, participant.clientId)
        when {
            existParticipant == null -> {
                // The join callback fires only when the add reports success.
                if (addRemoteParticipantToList(participant))
                    notifyCallEventChange { onParticipantJoined(this@Call, participant) }
            }

            // An existing participant whose incoming clientId is empty is left unchanged.
            participant.clientId.isNotEmpty() -> {
                updateCallParticipantAndNotifyUpdates(participant)
            }
        }
    }

    private fun updateCallParticipantAndNotifyUpdates(participant: Participant) {
        val (id, clientId) = participant.identity
        // This holds the stored participant from before the state update. Its flags are compared
        // with the incoming ones below, and each flag that differs fires its own callback.
        val exist = updateParticipantClientId(id, clientId)

        // Apply the received [ParticipantState] and notify about changed flags
        exist?.let { _ ->
            forceUpdateCallParticipantState(
                participant = participant,
                state = participant.state,
                notifyIfUpdated = true,
            )
            if (exist.muted != participant.muted)
                onParticipantMuteChanged(id, clientId, participant.muted)
            if (exist.onHold != participant.onHold)
                onParticipantHoldChanged(id, clientId, participant.onHold)
            if (exist.videoEnabled != participant.videoEnabled)
                onParticipantVideoChanged(id, clientId, participant.videoEnabled)
            if (exist.screenSharing != participant.screenSharing)
                onParticipantScreenShareChanged(id, clientId, participant.screenSharing)
        }
    }

    // Update existing participant with a specific participantId but empty clientId with the given clientId
    private fun updateParticipantClientId(participantId: String, clientId: String): Participant? {
        // Without a clientId there is no client entry to match or assign, so nothing changes.
        if (clientId.isEmpty()) return null

        return synchronized(participants) {
            // If a participant with the given clientId already exists, return it
            participants.firstOrNull { it.id == participantId && it.clientId == clientId }
                ?: run {
                    // Find a participant with the given id but a missing (empty) clientId
                    val index =
                        participants.indexOfFirst { it.id == participantId && it.clientId.isEmpty() }
                    // An entry that had only an id gets the received clientId here. The same
                    // participant then matches by both keys from now on.
                    if (index != -1) {
                        val updated = participants[index].copy(clientId = clientId)
                        participants[index] = updated
                        updated
                    } else {
                        null  // Return null if no participant matches the criteria
                    }
                }
        }
    }

}
