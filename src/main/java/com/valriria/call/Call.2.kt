package com.valriria.call

import com.valriria.CallClient
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.call.validators.ReceiveSignalValidator
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.getIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

class Call {
    private var _localParticipant: Participant
    val id: String
    internal var callConnectionClient: CallConnectionClient? = null
    private val participants = Collections.synchronizedList(mutableListOf<Participant>())
    private var joinInProgress: CompletableDeferred<Unit>? = null

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            return _localParticipant.getIdentity()
        }
    }

    /**
     * Drains the pending event queue in a coroutine. Events with the Async strategy
     * are processed in their own coroutines.
     */
    private fun sendPendingEvents(): Job {
        return scope.launch {
            suspend fun processEvent(pendingEvent: PendingCallEvent) {
                when (pendingEvent) {
                    is PendingCallEvent.AddParticipant -> addParticipantsImpl(pendingEvent.ids)
                    is PendingCallEvent.Invite -> inviteParticipantImpl(pendingEvent.id)
                    is PendingCallEvent.Mute -> sendMuteSignal(pendingEvent.muted)
                    is PendingCallEvent.ScreenShare -> sendScreenShareStarted(pendingEvent.started)
                    is PendingCallEvent.SwitchMediaFlow -> switchToSfuImpl(pendingEvent.callBack)
                    is PendingCallEvent.Video -> sendVideoEnabledSignal(pendingEvent.enabled)
                    is PendingCallEvent.Hold -> sendHoldSignal(pendingEvent.hold)
                }
            }

            // The drain stops at the first empty poll. Events queued after that wait for the next
            // call of this function.
            while (true) {
                val pendingEvent = pendingEvents.poll() ?: break
                when (pendingEvent.processingStrategy) {
                    // Suspend events finish before the next event is polled, which keeps their
                    // queue order.
                    ProcessingStrategy.Suspend -> processEvent(pendingEvent)
                    // Async events run in their own coroutines and do not block the drain. Their
                    // order against later events is not kept.
                    ProcessingStrategy.Async -> scope.launch {
                        processEvent(pendingEvent)
                    }
                }
            }
        }
    }

    internal fun leave() {
        // A null connection client counts as not cancelled, so the leave signal is still sent.
        val cancelled = callConnectionClient?.cancelJoinIfPossible() ?: false
        if (cancelled) {
            // Joining was cancelled, so the call ends locally without sending a leave signal.
            endCallWithReason(EndCallReason.Closed())
        } else {
            // NonCancellable keeps the leave signal sending even if the scope's job is cancelled
            // while the call ends right after this.
            scope.launch(NonCancellable) {
                transport.sendSignal(CallConnectionClient.makeSignal(this@Call) {
                    setEvent(SignalEvent.LEAVE)
                }, "client_queue", null)
            }
            endCallWithReason(EndCallReason.Left)
        }
    }

    internal fun onSignalReceived(signal: Signal) = scope.launch {
        // A join in progress holds every incoming signal until it completes, so handlers never see
        // a half-joined call. With no join running, handling starts at once.
        joinInProgress?.await()

        if (!ReceiveSignalValidator.canHandleSignal(signal, this@Call)) {
            CallLog.w("Call", "Cannot handle signal ${signal.event} in current call state")
            return@launch
        }

        val from = signal.fromIdentity()
        val (participantId, participantUid) = from
        when (signal.event ?: return@launch) {
            SignalEvent.RINGING -> onRingingSignal(signal)
            SignalEvent.DECLINE -> onDeclineSignal(signal)
            SignalEvent.JOIN -> onJoinSignal(signal)
            SignalEvent.LEAVE -> onLeaveSignal(signal)
            SignalEvent.MUTE -> onParticipantMuteChanged(participantId, participantUid, true)
            SignalEvent.UNMUTE -> onParticipantMuteChanged(participantId, participantUid, false)
            SignalEvent.HOLD -> onParticipantHoldChanged(participantId, participantUid, true)
            SignalEvent.UNHOLD -> onParticipantHoldChanged(participantId, participantUid, false)
            SignalEvent.VIDEO_ON -> onParticipantVideoChanged(participantId, participantUid, true)
            SignalEvent.VIDEO_OFF -> onParticipantVideoChanged(participantId, participantUid, false)
            SignalEvent.SCREEN_SHARE_ON -> onParticipantScreenShareChanged(participantId, participantUid, true)
            SignalEvent.SCREEN_SHARE_OFF -> onParticipantScreenShareChanged(participantId, participantUid, false)
            SignalEvent.SWITCH_MEDIA_FLOW -> onMediaFlowChangedSignal(signal)
            SignalEvent.CLOSE -> onClosedSignal(signal)
            SignalEvent.NO_ANSWER -> onNoAnswerSignal(signal)
            SignalEvent.INVITE -> onInviteSignal(signal)
            else -> Unit
        }
        // Only signals that passed validation and carry a non-null event get here, and always
        // after the call-level handler above. That includes events this call ignores.
        callConnectionClient?.onSignal(signal)
    }

    internal fun needSendMediaConnected(): Boolean {
        return when (mediaFlow) {
            // Iterating a synchronizedList needs its own lock held by hand.
            MediaFlow.P2P -> synchronized(participants) {
                participants.any { it.connectionState == ParticipantConnectionState.Connected }
            }

            MediaFlow.SFU -> {
                // In SFU mode the state comes from the peer connection keyed by the call id, not
                // from each participant.
                callConnectionClient?.getParticipantPeerConnectionState(ParticipantIdentity(id)) ==
                        PeerConnection.PeerConnectionState.CONNECTED
            }
        }
    }

    private fun releaseParticipantsStates(reason: EndCallReason) {
        // Copy of the local participant with its four boolean flags cleared
        val (localId, localClientId) = _localParticipant
        // On Closed no state change is notified. Other reasons notify listeners.
        _localParticipant = _localParticipant.copy(localId, localClientId, false, false, false, false)
            .withUpdatedStates(reason.localParticipantState, ParticipantConnectionState.Idle,
                notifyIfUpdated = reason !is EndCallReason.Closed)

        synchronized(participants) {
            participants.forEach { participant ->
                if (reason is EndCallReason.Closed)
                    participant.updateCallParticipantStates(ParticipantState.Idle, ParticipantConnectionState.Idle,
                        notifyIfUpdated = false)
                else participant.updateCallParticipantConnectionState(ParticipantConnectionState.Idle, true)
            }
        }
    }

    private fun initScreenShareMediaManager(): ScreenShareMediaManager? {
        // Gives null when there is no client instance or application, so there is no screen
        // sharing.
        return CallClient.instance?.application?.let {
            ScreenShareMediaManager(it, object : ScreenShareMediaManager.OnScreenShareListener {
                override fun onScreenShareStarted(track: SCTVideoTrack) {
                    this@Call.onScreenShareStarted(track)
                }

                override fun onScreenShareStopped() {
                    this@Call.onScreenShareStopped()
                }
            })
        }
    }

}
