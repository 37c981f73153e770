package com.valriria.call

import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.validators.SendSignalValidator
import com.valriria.extensions.identity
import com.valriria.extensions.isMe
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Call {

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            return _localParticipant.identity
        }
    }

    val id: String

    private var _localParticipant: Participant
    private val participants: MutableList<Participant>

    private var callEventsListeners: ConcurrentHashMap<String, CallEventsListenerImpl>
    private var callConnectionClient: CallConnectionClient? = null

    private fun addRemoteParticipantToList(participant: Participant) = synchronized(participants) {
        // Returns false and adds nothing when the participant is the current user, who is held
        // only in _localParticipant.
        val toAdd = participant.takeIf { !it.isMe(currentUserIdentity()) }
        toAdd?.let { participants.add(it) } ?: false
    }

    private fun addParticipantsToList(participants: List<Participant>) = synchronized(participants) {
        this.participants.addAll(participants)
    }

    private fun findParticipant(id: String, clientId: String): Participant? =
        synchronized(participants) {
            (participants + _localParticipant)
                .find { it.id == id && it.clientId == clientId }
        }

    // With a client id, a participant whose client id is still empty also matches by id.
    private fun tryToFindParticipant(id: String, clientId: String): Participant? =
        synchronized(participants) {
            if (clientId.isEmpty()) participants.find { it.id == id }
            else participants.find {
                (it.id == id && it.clientId == clientId) || (it.id == id && it.clientId.isEmpty())
            }
        }

    private fun notifyCallEventChange(event: (listener: CallEventsListenerImpl) -> Unit) {
        // Listeners always run on the main thread; immediate skips a re-dispatch when already
        // there.
        scope.launch(Dispatchers.Main.immediate) {
            callEventsListeners.values.forEach { event(it) }
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is Call && other.id == id
    }

    /**
     * Hashes only id, matching equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun setListener(key: String, callListener: CallEventsListener) {
        // A listener set under an existing key replaces the old one.
        callEventsListeners[key] = CallEventsListenerImpl(callListener)
    }

    fun getParticipants(): List<Participant> = synchronized(participants) {
        // Returns a new list with the local participant last.
        participants + localParticipant
    }

    fun getRemoteParticipants(): List<Participant> = synchronized(participants) {
        participants.toList()
    }

    fun setVideoEnabled(enabled: Boolean) {
        scope.launch { setVideoEnabledImpl(enabled) }
    }

    fun mute(mute: Boolean) {
        // A repeated request with the same value launches nothing.
        if (mute == _localParticipant.muted) return
        scope.launch {
            _localParticipant = _localParticipant.copy(muted = mute)
            callConnectionClient?.enableAudio(!mute)
        }
    }

    fun hold(hold: Boolean) {
        if (hold == _localParticipant.onHold) return
        scope.launch {
            // The local state and listeners are updated before the connection client and the hold
            // signal.
            _localParticipant = _localParticipant.copy(onHold = hold)
            notifyCallEventChange { it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Hold(hold)) }
            callConnectionClient?.hold(hold)
            sendHoldSignal(hold)
        }
    }

    fun sendRinging() {
        scope.launch {
            val ringingCallSignal = CallConnectionClient.makeSignal(this@Call) {
                setEvent(SignalEvent.RINGING)
            }
            // The ringing signal is sent only when the validator allows it.
            if (SendSignalValidator.canSendSignal(ringingCallSignal, this@Call))
                transport.sendSignal(ringingCallSignal, id) {
                    // A result arriving after the launching coroutine was cancelled is ignored.
                    if (!this@launch.isActive) return@sendSignal
                    it.onSuccess {
                        // Only Idle moves to Ringing, so a late success never overwrites any other
                        // state the participant has reached since.
                        if (localParticipant.state == ParticipantState.Idle)
                            _localParticipant = _localParticipant.withUpdatedState(ParticipantState.Ringing)
                    }
                }
        }
    }

    fun invite(participantId: String) {
        scope.launch {
            inviteParticipantImpl(participantId)
        }
    }
}
