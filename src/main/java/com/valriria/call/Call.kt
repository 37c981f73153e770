/*
 * Holds the state of one call and carries it through join, signalling and teardown. A join runs in
 * this call's coroutine scope: it creates the CallConnectionClient on first use and waits up to
 * one minute for the server's ack. handleJoinAck then moves the call to Connected, merges the
 * ack's participants, starts speaker detection and drains queued outgoing events. Incoming signals
 * go through onSignalReceived, which waits for any running join, checks the signal with
 * ReceiveSignalValidator and dispatches it. The handlers update the remote participant list under
 * its lock and notify listeners on the main thread. endCallWithReason cancels the scope's running
 * work, destroys the client and resets participant states before the final state is set.
 */
package com.valriria.call

import android.content.Intent
import android.util.Size
import com.valriria.CallClient
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.managers.ActiveSpeakerManager
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.statemachines.CallStateMachine
import com.valriria.call.statemachines.ParticipantStateMachine
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.call.validators.ReceiveSignalValidator
import com.valriria.call.validators.SendSignalValidator
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.identity
import com.valriria.extensions.isMe
import com.valriria.extensions.toCallParticipant
import com.valriria.extensions.toIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.RTCClient
import com.valriria.rtcclient.connectToParticipantsOnSync
import com.valriria.rtcclient.model.ParticipantStatsReport
import com.valriria.rtcclient.onSignal
import com.valriria.rtcclient.rtclisteners.CallEventListener
import com.valriria.rtcclient.rtclisteners.ParticipantListener
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import com.sceyt.chat.models.signal.Participant as SCTParticipant

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.VideoTrack

/**
 * Represents an active or scheduled call session.
 *
 * Manages call lifecycle, media tracks, participant states, and real-time communication.
 * Handles camera/microphone publishing, screen sharing, and participant management.
 */
@Suppress("unused")
class Call(
        participants: List<Participant>,
        private var _sessionId: String,
        private var _mediaFlow: MediaFlow,
        private var _metadata: Map<String, String>?,
        private var _createdBy: String,
        private var _localParticipant: Participant,

        val id: String,
        val videoCall: Boolean,
) {
    /**
     * Every coroutine in this class is launched here. clearCallSources only cancels its children,
     * so the scope stays usable and later launches, such as the notifications sent while a call
     * ends, still run.
     */
    private val scope by lazy { CoroutineScope(CoroutineContextProvider.default) }
    /**
     * Keyed by the caller's key: setListener with an existing key replaces the earlier listener.
     * The concurrent map lets notifyCallEventChange iterate the values while another thread adds a
     * listener.
     */
    private val callEventsListeners = ConcurrentHashMap<String, CallEventsListenerImpl>()

    /**
     * Created on the first join and set to null by clearCallSources. While it is null, every
     * `callConnectionClient?.` call in this class does nothing.
     */
    internal var callConnectionClient: CallConnectionClient? = null

    /**
     * Replaced by startScreenShare on each call. It stays null when no application is available.
     */
    private var screenShareMediaManager: ScreenShareMediaManager? = null

    /**
     * Created on first use and given this Call. It is started from handleJoinAck and stopped in
     * clearCallSources.
     */
    private val activeSpeakerManager by lazy { ActiveSpeakerManager(this@Call) }

    /**
     * Looked up from CallClient on every access instead of being cached.
     */
    private val transport
        get() = CallClient.requireInstance().transport

    // Remote participants only; the local user is kept separately in _localParticipant
    private val participants = Collections.synchronizedList(
        participants.filter { !it.isMe(currentUserIdentity()) }.toMutableList()
    )

    val createdBy get() = _createdBy

    /**
     * Reads the backing field; writes go only through the validating setter of _state below.
     */
    val state get() = _state

    val mediaFlow get() = _mediaFlow

    val metadata get() = _metadata

    val sessionId get() = _sessionId

    /**
     * _localParticipant is reassigned through copy() whenever a flag or state changes, so callers
     * should read this property again instead of holding an older reference.
     */
    val localParticipant get() = _localParticipant

    private var _state: CallState = CallState.Idle
        set(value) {
            // The stored value is whatever CallStateMachine returns, which may differ from the
            // requested state.
            val newValue = CallStateMachine.validateTransition(field, value)
            // Assigning the current state again, or a request the validator maps back to the
            // current state, stores nothing and notifies no one.
            if (field != newValue) {
                field = newValue
                notifyCallEventChange { it.notifyStateChanged(this@Call, newValue) }
            }
        }

    /**
     * Camera tracks are set aside here while the screen is shared and restored by
     * onScreenShareStopped. They are only touched while screenShareMutex is held.
     */
    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()

    /**
     * Makes the start and stop handlers run one at a time, so a stop cannot interleave with a
     * half-finished track swap.
     */
    private val screenShareMutex by lazy { Mutex() }

    /**
     * Outgoing events are queued here until a session id exists. No comparator is given, so poll
     * order follows PendingCallEvent's natural ordering, not insertion order.
     */
    private val pendingEvents by lazy { PriorityBlockingQueue<PendingCallEvent>() }

    /**
     * Wires this call's signal transport and a new RTCClient into one connection client. It
     * installs the two inner listener classes so connection and track events flow back into this
     * Call.
     */
    private fun initCallConnectionClient(useMediaProxy: Boolean): CallConnectionClient {
        return CallConnectionClient(
            call = this,
            signalService = transport,
            webrtcConnection = RTCClient(this, useMediaProxy)
        ).apply {
            callEventListener = CallEventListenerImpl()
            participantListener = ParticipantListenerImpl()
        }
    }

    // Active speaker detection

    private fun startActiveSpeakerDetection() {
        // The manager is started before its flows are collected. Both steps happen on each
        // successful join ack.
        activeSpeakerManager.start()
        collectActiveSpeakerChanges()
    }

    private fun collectActiveSpeakerChanges() {
        // Both collectors run as children of scope, so clearCallSources stops them, and only
        // another handleJoinAck starts new ones.
        activeSpeakerManager.activeSpeakers
                .onEach { activeSpeakers ->
                    notifyCallEventChange {
                        it.onActiveSpeakersChanged(this@Call, activeSpeakers)
                    }
                }.launchIn(scope)

        activeSpeakerManager.dominantSpeaker.onEach { info ->
            notifyCallEventChange {
                it.onDominantSpeakerChanged(call = this@Call, info = info)
            }
        }.launchIn(scope)
    }


    /**
     * Handle successful join ack
     * Only responsible for state transitions and emitting events.
     */
    private fun handleJoinAck(signal: Signal): Result<Call> {
        // The state becomes Connected before the ack's metadata is checked. If createdBy is
        // missing, the call is left and closed again, and the failure is returned.
        _state = CallState.Connected

        val participants = signal.participants
        // A non-blank session id is what makes sendEventOrAddToPending send events directly
        // instead of queueing them. sendPendingEvents below then flushes what was queued earlier.
        _sessionId = signal.sessionId
        _metadata = signal.metadata
        _createdBy = signal.metadata["createdBy"]
                ?: return Exception("No createdBy in metadata").let {
                    leave()
                    endCallWithReason(EndCallReason.Closed(it.message))
                    Result.failure(it)
                }
        // Moves the local user to Joined and Connected, notifying listeners because
        // notifyIfUpdated defaults to true.
        _localParticipant = withUpdatedStates(
            _localParticipant, ParticipantState.Joined, ParticipantConnectionState.Connected
        )

        // The ack's participant list may be null. Entries matching the local identity are skipped,
        // so the remote list never receives the local user.
        participants?.forEach {

            val participant = it.toCallParticipant().takeIf { !it.isMe(currentUserIdentity()) }
            if (participant != null){
                // upsertParticipant adds unknown participants and reports them as joined. Known
                // ones get their client id, state and flags refreshed.
                this.upsertParticipant(participant)
            }
        }

        // Speaker detection starts before the queue is drained, so tracks reported while queued
        // events are sent already reach the manager.
        startActiveSpeakerDetection()

        // The returned Job is not awaited, so success is reported while queued events may still be
        // sending.
        sendPendingEvents()

        return Result.success(this)
    }

    /**
     * Non-null only while a join is running. Later join calls and every incoming signal wait on
     * it; the finally block in join completes it and clears it.
     */
    private var joinInProgress: CompletableDeferred<Unit>? = null

    /**
     * Start the join process.
     * Must return result after 1 minute if not connected.
     */
    internal fun join(
            options: JoinCallOptions,
            callback: (Result<Call>) -> Unit
    ) {
        // The callback runs from this coroutine on the scope's dispatcher, not on the main thread.
        scope.launch {
            // A join still connecting is waited for, so this one reports its outcome. A failed join
            // closes the call, which cancels this wait.
            runCatching { joinInProgress?.await() }
            // Checked after any earlier join has finished. A closed call refuses, and a call
            // already Connecting or Connected reports success without starting a second join.
            if (state is CallState.Closed) {
                callback(Result.failure(Exception("Could not join to call. Call is closed")))
                return@launch
            }

            if (state == CallState.Connecting || state == CallState.Connected) {
                callback(Result.success(this@Call))
                return@launch
            }

            // Set before the client exists, so a join arriving concurrently sees Connecting and
            // returns at once.
            _state = CallState.Connecting

            _localParticipant = withUpdatedStates(
                _localParticipant,
                ParticipantState.Idle,
                ParticipantConnectionState.Connecting
            )

            // Reuses the existing client. A new one is built only after clearCallSources has
            // discarded the old one, or on the first join.
            val client = callConnectionClient
                ?: initCallConnectionClient(options.useMediaProxy).also {
                    callConnectionClient = it
                }

            // Created only after the state checks, so a join that returned early never blocks
            // incoming signals.
            joinInProgress = CompletableDeferred()

            try {
                // 1.minutes.inWholeMilliseconds is 60000 ms. If performJoin has not finished by
                // then, withTimeout throws TimeoutCancellationException and performJoin's own
                // callback is not reached.
                withTimeout(1.minutes.inWholeMilliseconds) {
                    performJoin(
                        client = client,
                        options = options,
                        call = this@Call,
                        callback = callback
                    )
                }
            } catch (e: TimeoutCancellationException) {
                // endCallWithReason also cancels this coroutine, but the callback below is a plain
                // call with no suspension, so it still runs and reports the failure.
                endCallWithReason(EndCallReason.Closed("Not connected."))
                callback(Result.failure(Throwable("Not connected")))
            } finally {
                // Runs on success, timeout or cancellation alike, so coroutines waiting on the
                // deferred never stay suspended after the join ends.
                joinInProgress?.complete(Unit)
                joinInProgress = null
            }
        }
    }

    /**
     * Runs the join through the connection client and gives the callback the result of the
     * server's answer.
     */
    private suspend fun performJoin(
            client: CallConnectionClient,
            options: JoinCallOptions,
            call: Call,
            callback: (Result<Call>) -> Unit
    ) {
        // Runs inside join's timeout and reports through the callback exactly once.
        CallLog.d(logTag, "join ${call.id}, useMediaProxy: ${options.useMediaProxy}")
        // client.onJoined runs only when handleJoinAck succeeds. A failed join closes the call
        // with the error message before the failure is reported.
        val result = client.join().fold(
            onSuccess = { ack -> call.handleJoinAck(ack).onSuccess { client.onJoined(ack) } },
            onFailure = {
                endCallWithReason(EndCallReason.Closed(it.message))
                Result.failure(it)
            }
        )
        callback(result)
    }

    // Tells the listeners that a participant's state changed.
    private fun onParticipantStateChanged(participant: Participant, state: ParticipantState, previousState: ParticipantState) {
        // Listeners are told with the state pair passed in, not a re-read of the list.
        notifyCallEventChange { it.onParticipantStateChanged(this, participant, state, previousState) }
    }

    /**
     * Drains the pending event queue in a coroutine. Events with the Async strategy
     * are processed in their own coroutines.
     */
    private fun sendPendingEvents(): Job {
        // Each queued variant goes back to the same method that queued it. With the session id now
        // set, those methods send instead of queueing again.
        return scope.launch {
            suspend fun processEvent(pendingEvent: PendingCallEvent) {
                when (pendingEvent) {
                    is PendingCallEvent.AddParticipant -> addParticipantsImpl(pendingEvent.participants)
                    is PendingCallEvent.Invite -> inviteParticipantImpl(pendingEvent.participant)
                    is PendingCallEvent.Mute -> sendMuteSignal(pendingEvent.muted)
                    is PendingCallEvent.ScreenShare -> sendScreenShareStarted(pendingEvent.started)
                    is PendingCallEvent.SwitchMediaFlow -> switchToSfuImpl(pendingEvent.callBack)
                    is PendingCallEvent.Video -> sendVideoEnabledSignal(pendingEvent.enabled)
                    is PendingCallEvent.Hold -> sendHoldSignal(pendingEvent.hold)
                }
            }

            // The loop stops at the first null poll, which means the queue is empty. Suspend
            // events run in order inside this coroutine. Async events run in their own coroutines,
            // which are not awaited and may finish after later events.
            while (true) {
                val pendingEvent = pendingEvents.poll() ?: break
                when (pendingEvent.processingStrategy) {
                    ProcessingStrategy.Suspend -> processEvent(pendingEvent)
                    ProcessingStrategy.Async -> scope.launch {
                        processEvent(pendingEvent)
                    }
                }
            }
        }
    }

    /**
     * A missing client counts as "not cancelled", so a LEAVE signal is still sent.
     */
    internal fun leave() {
        val cancelled = callConnectionClient?.cancelJoinIfPossible() ?: false
        if (cancelled) {
            // Joining was cancelled, so the call ends locally without sending a leave signal.
            endCallWithReason(EndCallReason.Closed())
        } else {
            // NonCancellable replaces the scope's job as parent, so the cancelChildren inside
            // endCallWithReason below does not stop this send.
            scope.launch(NonCancellable) {
                transport.sendSignal(CallConnectionClient.makeSignal(this@Call) {
                    setEvent(SignalEvent.LEAVE)
                }, "client_queue", null)
            }
            // The call ends locally at once, without waiting for the send result.
            endCallWithReason(EndCallReason.Left)
        }
    }

    /**
     * Returns the launched Job. Waiting on joinInProgress makes signals that arrive during a join
     * run after the ack has been applied; if no join is running, handling starts immediately.
     */
    internal fun onSignalReceived(signal: Signal) = scope.launch {
        joinInProgress?.await()

        if (!ReceiveSignalValidator.canHandleSignal(signal, this@Call)) {
            CallLog.w(logTag, "Cannot handle signal ${signal.event} in current call state")
            return@launch
        }

        // The sender's id and client id, used by the flag handlers below.
        val (participantId, participantClientId) = signal.fromIdentity()
        // A signal with no event is dropped here and never reaches the connection client.
        when (signal.event ?: return@launch) {
            SignalEvent.RINGING -> onRingingSignal(signal)
            SignalEvent.DECLINE -> onDeclineSignal(signal)
            SignalEvent.JOIN -> onJoinSignal(signal)
            SignalEvent.LEAVE -> onLeaveSignal(signal)
            SignalEvent.MUTE -> onParticipantMuteChanged(participantId, participantClientId, true)
            SignalEvent.UNMUTE -> onParticipantMuteChanged(participantId, participantClientId, false)
            SignalEvent.HOLD -> onParticipantHoldChanged(participantId, participantClientId, true)
            SignalEvent.UNHOLD -> onParticipantHoldChanged(participantId, participantClientId, false)
            SignalEvent.VIDEO_ON -> onParticipantVideoChanged(participantId, participantClientId, true)
            SignalEvent.VIDEO_OFF -> onParticipantVideoChanged(participantId, participantClientId, false)
            SignalEvent.SCREEN_SHARE_ON -> onParticipantScreenShareChanged(participantId, participantClientId, true)
            SignalEvent.SCREEN_SHARE_OFF -> onParticipantScreenShareChanged(participantId, participantClientId, false)
            SignalEvent.SWITCH_MEDIA_FLOW -> onMediaFlowChangedSignal(signal)
            SignalEvent.CLOSE -> onClosedSignal(signal)
            SignalEvent.NO_ANSWER -> onNoAnswerSignal(signal)
            SignalEvent.INVITE -> onInviteSignal(signal)
            else -> Unit
        }
        // The connection client sees the signal after this Call has handled it. For example, a
        // CLOSE signal ends the call, which sets the client to null, so this line then does
        // nothing.
        callConnectionClient?.onSignal(signal)
    }

    /**
     * In P2P, media counts as connected when any remote participant is Connected. In SFU, it
     * depends on the peer connection keyed by this call's own id.
     */
    internal fun needSendMediaConnected(): Boolean {
        return when (mediaFlow) {
            MediaFlow.P2P -> synchronized(participants) {
                participants.any { it.connectionState == ParticipantConnectionState.Connected }
            }

            MediaFlow.SFU -> {
                callConnectionClient?.getParticipantPeerConnectionState(ParticipantIdentity(id)) ==
                        PeerConnection.PeerConnectionState.CONNECTED
            }
        }
    }

    private fun releaseParticipantsStates(reason: EndCallReason) {
        // Copy of the local participant with its four boolean flags cleared
        // On Closed no state change is notified. Other reasons notify listeners.
        _localParticipant = withUpdatedStates(
            _localParticipant.copy(muted = false, onHold = false, videoEnabled = false, screenSharing = false),
            reason.localParticipantState, ParticipantConnectionState.Idle,
                notifyIfUpdated = reason !is EndCallReason.Closed)

        // On Closed, every remote participant is reset to Idle/Idle without notification. For
        // other reasons only the connection state goes to Idle, and the participant state, such as
        // Joined or Left, is kept.
        synchronized(participants) {
            participants.forEach { participant ->
                if (reason is EndCallReason.Closed)
                    updateCallParticipantStates(participant, ParticipantState.Idle, ParticipantConnectionState.Idle,
                        notifyIfUpdated = false)
                else updateCallParticipantConnectionState(participant, ParticipantConnectionState.Idle, true)
            }
        }
    }

    /**
     * Returns null when CallClient has no instance or no application; startScreenShare then starts
     * nothing.
     */
    private fun initScreenShareMediaManager(): ScreenShareMediaManager? {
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

    /**
     * Order inside the lock: the camera is turned off, the screen track replaces the sent track,
     * and the camera tracks are stashed. The local participant then carries only the screen track.
     * After that, listeners are told and SCREEN_SHARE_ON is sent or queued.
     */
    private fun onScreenShareStarted(track: SCTVideoTrack) {
        scope.launch {
            screenShareMutex.withLock {
                setVideoEnabledImpl(false)
                callConnectionClient?.replaceLocalVideoTrack(track, true)
                oldVideoTracks.addAll(_localParticipant.videoTracks)
                _localParticipant = _localParticipant.copy(videoTracks = listOf(track), screenSharing = true)
                notifyCallEventChange {
                    it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(true))
                }
                sendScreenShareStarted(true)
            }
        }
    }
    /**
     * A second stop finds screenSharing false and returns. Only the first stashed track is put
     * back into the connection, and videoEnabled, cleared when sharing started, is not turned back
     * on here.
     */
    private fun onScreenShareStopped() {
        scope.launch {
            screenShareMutex.withLock {
                if(!_localParticipant.screenSharing) return@launch
                oldVideoTracks.firstOrNull()?.let {
                    callConnectionClient?.replaceLocalVideoTrack(it, false)
                }
                _localParticipant = _localParticipant.copy(videoTracks = oldVideoTracks.toList(), screenSharing = false)
                oldVideoTracks.clear()
                notifyCallEventChange {
                    it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(false))
                }
                sendScreenShareStarted(false)
            }
        }
    }

    /**
     * The four flag handlers share one pattern: they update only an exact id and client id match
     * in the remote list and emit an event only when that match exists.
     */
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

    /**
     * updateParticipantClientId returns an exact match, or fills the client id of an entry that
     * has the same id and an empty client id. When neither exists, a new participant is added in
     * Ringing.
     */
    private fun onRingingSignal(signal: Signal) {
        val participantIdentity = signal.fromIdentity()
        val updatedParticipant =
            updateParticipantClientId(participantIdentity.id, participantIdentity.clientId)
        if (updatedParticipant != null) {
            updateCallParticipantState(
                updatedParticipant, ParticipantState.Ringing,
                true
            )
        } else {
            addNewParticipantAndNotifyStateChange(participantIdentity, ParticipantState.Ringing, null)
        }
    }

    /**
     * The decline reason comes from the signal's "reason" metadata and is stored on the
     * participant.
     */
    private fun onDeclineSignal(signal: Signal) {
        signal.fromIdentity().also { participantIdentity ->
            val updatedParticipant =
                updateParticipantClientId(participantIdentity.id, participantIdentity.clientId)
            if (updatedParticipant != null) {
                updateCallParticipantStates(
                    updatedParticipant, ParticipantState.Declined,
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

    /**
     * Listeners get onParticipantAdded before the state change, so they know the participant
     * before its state event. Nothing happens when the identity is the local user's, because the
     * add returns false.
     */
    private fun addNewParticipantAndNotifyStateChange(participantIdentity: ParticipantIdentity, newState: ParticipantState, reason: String?) {
        val newParticipant = Participant(
            id = participantIdentity.id,
            clientId = participantIdentity.clientId
        )
        if (addRemoteParticipantToList(newParticipant)) {
            notifyCallEventChange {
                it.onParticipantAdded(this, newParticipant)
            }
            updateCallParticipantState(newParticipant, newState, true, reason)
        }
    }

    /**
     * Only this device's own identity ends the call. Another device of the same user, with a
     * different client id, is treated as a remote participant. Leavers not already in the list are
     * ignored.
     */
    private fun onLeaveSignal(signal: Signal) {
        signal.fromIdentity().also { participantIdentity ->
            if (participantIdentity.id == _localParticipant.id && participantIdentity.clientId == _localParticipant.clientId) {
                endCallWithReason(EndCallReason.Left)
                return
            }
            val updatedParticipant =
                updateParticipantClientId(participantIdentity.id, participantIdentity.clientId)
            if (updatedParticipant != null) {
                updateCallParticipantStates(updatedParticipant, ParticipantState.Left, ParticipantConnectionState.Idle, notifyIfUpdated = true)
            }
        }
    }

    /**
     * The local check compares ids only, so an entry for any of the local user's devices ends the
     * call. return@forEach then moves on to the next entry.
     */
    private fun onNoAnswerSignal(signal: Signal) {
        signal.participants.forEach {
            val participantIdentity = it.identity
            if(participantIdentity.id == _localParticipant.id) {
                endCallWithReason(EndCallReason.NoAnswer)
                return@forEach
            }
            // tryToFindParticipant also matches an entry whose client id is still empty.
            val participant = tryToFindParticipant(participantIdentity.id, participantIdentity.clientId)
            if (participant != null) {
                updateCallParticipantStates(participant, ParticipantState.NoAnswer, ParticipantConnectionState.Idle, notifyIfUpdated = true)
            }
        }
    }

    private fun onMediaFlowChangedSignal(signal: Signal) {
        val mediaFlow = signal.mediaFlow
        updateMediaFlowAndNotifyIfNeeded(mediaFlow)
    }
    /**
     * Returns true only when the flow actually changed. updateCallOnSync relies on this result to
     * decide whether participants are reconnected.
     */
    private fun updateMediaFlowAndNotifyIfNeeded(mediaFlow: MediaFlow): Boolean {
        if (_mediaFlow === mediaFlow)
            return false
        _mediaFlow = mediaFlow
        notifyCallEventChange {
            it.onMediaFlowChanged(this, _mediaFlow)
        }
        return true
    }

    /**
     * An invite whose target id is the local user's is applied only while the call is still Idle.
     * Invites for other users add or update the invited participants.
     */
    private fun onInviteSignal(signal: Signal) {
        val isInviteToCall = signal.toIdentity().id == _localParticipant.id
        if (isInviteToCall) {
            if (state !is CallState.Idle)
                return
            _localParticipant = withUpdatedStates(
                _localParticipant,
                ParticipantState.Idle,
                ParticipantConnectionState.Idle,
                notifyIfUpdated = true)
            // Other devices of the local user that were invited as well
            val carbonUsers = signal.participants?.filter {
                // Entries with the local user's id but a different client id are the user's other
                // devices, which are tracked as remote participants.
                it.id == _localParticipant.id && it.clientId != _localParticipant.clientId
            }
            if (!carbonUsers.isNullOrEmpty()) {
                handleInvitedParticipant(carbonUsers)
            }
        } else
            signal.participants?.let { handleInvitedParticipant(it) }
    }

    /**
     * New invitees are added and announced together in a single onParticipantsInvited event. Known
     * entries that are neither Joined nor Ringing take the invited state from the signal, so, for
     * example, a Declined entry can be invited again.
     */
    private fun handleInvitedParticipant(invitedParticipants: List<SCTParticipant>) {
        val invited = ArrayList<Participant>()
        invitedParticipants.forEach { invitedParticipant ->
            // Without a clientId the participant is matched by id only
            val existParticipants = synchronized(participants) {
                participants.filter {
                    // An invitee with an empty client id matches every entry with that id.
                    it.id == invitedParticipant.id && (invitedParticipant.clientId.isEmpty() || it.clientId == invitedParticipant.clientId)
                }
            }
            if (existParticipants.isEmpty()) {
                val participant = invitedParticipant.toCallParticipant()
                if (addRemoteParticipantToList(participant))
                    invited.add(participant)
            } else {
                existParticipants.filter { it.state != ParticipantState.Joined && it.state != ParticipantState.Ringing }
                    .forEach { participant ->
                        updateCallParticipantState(participant, invitedParticipant.state, true)
                    }
            }
        }
        if (invited.isNotEmpty())
            notifyCallEventChange { it.onParticipantsInvited(this, invited) }

    }

    /**
     * The sender must appear in the signal's own participant list with the same id and client id;
     * otherwise the signal is ignored.
     */
    private fun onJoinSignal(signal: Signal) {
        val (id, clientId) = signal.fromIdentity()
        val participant = signal.participants.find { it.id == id && it.clientId == clientId }
                ?: return
        val callParticipant = participant.toCallParticipant()
        // The local user's own join is ignored here; the ack handles it.
        if (callParticipant.isMe(currentUserIdentity())) {
            return
        }

        upsertParticipant(callParticipant)
    }

    private fun onClosedSignal(signal: Signal) {
        endCallWithReason(EndCallReason.Closed(signal.metadata["reason"]))
    }

    /**
     * ArrayList copies both lists, so later changes to the caller's lists do not reach the local
     * participant.
     */
    internal fun setLocalParticipantTracks(localAudioTracks: List<SCTAudioTrack>, localVideoTracks: List<SCTVideoTrack>) {
        _localParticipant = _localParticipant.copy(
            videoTracks = ArrayList(localVideoTracks),
            audioTracks = ArrayList(localAudioTracks)
        )
    }

    /**
     * Replaces the session fields with the server's copy, then merges the participants. If the
     * local user's entry is Left, the call ends and the remaining entries are not processed.
     */
    internal fun updateCallOnSync(call: CallData) {
        scope.launch {
            _sessionId = call.sessionId
            _metadata = call.metadata
            _createdBy = call.createdBy

            val mediaFlowChanged = updateMediaFlowAndNotifyIfNeeded(call.mediaFlow)
            // Switching to SFU is handed to the connection client before any participants are
            // reconnected.
            if (mediaFlowChanged && _mediaFlow == MediaFlow.SFU) {
                callConnectionClient?.handleSwitchCall()
            }

            val participantsStrings = call.participants?.map { it.toString() }
            CallLog.d("CallSync", "updateCallOnSync: $participantsStrings, callId: $id")

            val participantsToAdd = ArrayList<SCTParticipant>()
            val participantsToConnect = ArrayList<SCTParticipant>()
            // Example: a sync lists A (unknown), B (known, Joined) and C (known, with an empty
            // client id). A is added, B is updated and reconnected, and C is skipped.
            call.participants?.forEach { newState ->
                val participant = newState.toCallParticipant()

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
                    // A media flow change reconnects every known participant with a client id,
                    // whatever its state.
                    if (newState.state == ParticipantState.Joined || mediaFlowChanged)
                        participantsToConnect.add(newState)
                }
            }

            if (participantsToAdd.isNotEmpty()) {
                val addedParticipants = participantsToAdd.map { it.toCallParticipant() }
                addParticipantsToList(addedParticipants)
                notifyCallEventChange { it.onParticipantsAdded(this@Call, addedParticipants) }
            }

            // New and rejoining participants are connected only in a Connected call. Before that
            // they are just stored.
            if (state == CallState.Connected) {
                val needToConnect = participantsToAdd + participantsToConnect
                if (needToConnect.isNotEmpty())
                    callConnectionClient?.connectToParticipantsOnSync(needToConnect, mediaFlowChanged)
            }
        }
    }

    /**
     * Sources are cleared first, and that cancels the scope's children before any notification is
     * launched, so the state events below still reach listeners. Once the call is Closed, a later
     * reason no longer changes its state.
     */
    internal fun endCallWithReason(reason: EndCallReason) {
        clearCallSources()
        releaseParticipantsStates(reason)

        if (_state !is CallState.Closed)
            _state = reason.state

        CallLog.d(logTag, "endCallWithReason: $reason, callId: $id, state: $_state")
    }

    private fun clearCallSources() {
        // This also cancels the coroutine that called here, if it runs in scope. Because
        // cancellation takes effect only at its next suspension point, it finishes its current
        // non-suspending steps.
        scope.coroutineContext.cancelChildren()
        activeSpeakerManager.stop()
        callConnectionClient?.destroy()
        callConnectionClient = null
        screenShareMediaManager?.stopScreenShare()
        // Drops signals still held by the transport for this call id.
        transport.clearCallSignals(id)
        _localParticipant.clearTracks()
    }

    /**
     * Asking for the current value does nothing. Otherwise the local flag changes first, then the
     * connection client turns video on or off.
     */
    private suspend fun setVideoEnabledImpl(enabled: Boolean) {
        if (enabled == _localParticipant.videoEnabled)
            return

        _localParticipant = _localParticipant.copy(videoEnabled = enabled)
        callConnectionClient?.videoEnable(enabled)
    }

    /**
     * If the client is missing, the callback gets a failure. Before a session exists, only the
     * newest queued switch is kept: an older queued request, with its callback, is removed and its
     * callback is never invoked.
     */
    private suspend fun switchToSfuImpl(callBack: (Result<Boolean>) -> Unit) {
        sendEventOrAddToPending(
            doIfSessionCreated = {
                val result = callConnectionClient?.let {
                    val result = it.switchCallType()
                    if (result.isSuccess)
                        updateMediaFlowAndNotifyIfNeeded(MediaFlow.SFU)
                    result
                }
                callBack.invoke(result ?: Result.failure(Exception("Failed to switch to SFU")))
            },
            addToPending = { PendingCallEvent.SwitchMediaFlow(callBack) },
            removeOldPredicate = { it is PendingCallEvent.SwitchMediaFlow }
        )
    }

    /**
     * Any queued AddParticipant that shares at least one id with this request is replaced. The
     * participants the server returns are added and announced together.
     */
    private suspend fun addParticipantsImpl(participantIds: List<String>) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.AddParticipant && it.participants.any { participantIds.contains(it) }
        }, addToPending = {
            PendingCallEvent.AddParticipant(participantIds)
        }, doIfSessionCreated = {
            callConnectionClient?.sendInvite(participantIds)?.onSuccess { newParticipants ->
                val list = newParticipants.map { it.toCallParticipant() }
                addParticipantsToList(list)
                notifyCallEventChange { it.onParticipantsAdded(this@Call, list) }
            }?.onFailure { error ->
                CallLog.e(logTag, "Failed to invite participants: ${error.message}")
            }
        })
    }

    /**
     * Only a queued Invite for the same id is replaced, so invites for different users can wait
     * side by side.
     */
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

    /**
     * As with video, mute and hold below, only the latest queued screen-share event survives:
     * starting and then stopping before a session exists leaves just ScreenShare(false).
     */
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

    /**
     * Example: setting video off and then on before the session exists queues only Video(true).
     */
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

    /**
     * A queued Mute is replaced, never stacked, so only the last value is sent after the join.
     */
    internal suspend fun sendMuteSignal(muted: Boolean) {
        sendEventOrAddToPending(removeOldPredicate = {
            it is PendingCallEvent.Mute
        }, addToPending = {
            PendingCallEvent.Mute(muted)
        }, doIfSessionCreated = { connectionClient ->
            connectionClient.sendMute(muted)
        })
    }

    /**
     * Called from hold() after the local flag and the connection client are updated.
     */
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
        // With a session id but no client, the event is neither sent nor queued.
        if (_sessionId.isNotBlank()) {
            callConnectionClient?.let { doIfSessionCreated(it) }
        } else {
            // The lock makes the remove-then-add step atomic against other calls of this method.
            // The new event is built before older matching ones are removed.
            synchronized(pendingEvents) {
                val event = addToPending()
                pendingEvents.removeAll { removeOldPredicate(it) }
                pendingEvents.add(event)
                CallLog.d(logTag, "Event added to pending: $event")
            }
        }
    }

    /**
     * Goes through the state machine. It returns null when no exact id and client id match exists.
     */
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
        // Skips validation: previousState is set to the old state, so updateIfChanged notifies
        // whenever the state really differs. The reason is cleared unless one is given.
        it.copy(
            state = state,
            previousState = it.state,
            reason = reason,
        ).updateIfChanged(notifyIfUpdated)
    }

    /**
     * Used for participants already in hand; the id-based overload below serves the connection
     * callbacks and notifies by default.
     */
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

    /**
     * Sets the participant state first and then the connection state, both through the state
     * machine, in one list update.
     */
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
     * The connection-state step receives the participant already returned by the state step, so
     * both changes end up in one object.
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
        newState = newConnectionState,
        notifyIfUpdated = notifyIfUpdated
    )

    /**
     * The validator hands a checked copy to the lambda. The reason is overwritten even when it is
     * null, so an update without a reason clears the old one.
     */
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

    /**
     * Only the state machine decides whether the connection state may change.
     */
    private fun withUpdatedConnectionState(
        participant: Participant,
        newState: ParticipantConnectionState,
        notifyIfUpdated: Boolean = true,
    ) = ParticipantStateMachine.validateConnectionStateTransition(participant, newState) { validated ->
        validated.updateIfChanged(notifyIfUpdated)
    }

    /**
     * Only the state and previousState pair is compared; the connection state is not looked at
     * here. Listeners get a copy, so later edits to this object do not change what they received.
     */
    private fun Participant.updateIfChanged(notifyIfUpdated: Boolean): Participant {
        if (state != previousState && notifyIfUpdated)
            onParticipantStateChanged(copy(), state, previousState)
        return this
    }

    /**
     * Only an exact id and client id match is replaced, in place, under the list lock. The update
     * lambda, and any notification it launches, runs inside that lock. The speaker manager
     * receives every updated participant.
     */
    private fun updateCallParticipant(
        participantId: String,
        clientId: String,
        update: (Participant) -> Participant,
    ): Participant? = synchronized(participants) {
        val index = participants.indexOfFirst { it.id == participantId && it.clientId == clientId }
        if (index < 0) return null
        val updated = update(participants[index])
        participants[index] = updated
        activeSpeakerManager.updateParticipant(updated)
        updated
    }

    /**
     * Known participants are found leniently. An incoming entry with an empty client id that
     * matches a known one changes nothing.
     */
    private fun upsertParticipant(participant: Participant) {
        val existParticipant = tryToFindParticipant(participant.id, participant.clientId)
        when {
            existParticipant == null -> {
                if (addRemoteParticipantToList(participant))
                    notifyCallEventChange { it.onParticipantJoined(this@Call, participant) }
            }

            participant.clientId.isNotEmpty() -> {
                updateCallParticipantAndNotifyUpdates(participant)
            }
        }
    }

    /**
     * The flag differences are measured against the entry as it was before this update. Example:
     * if the stored entry has muted=false and the incoming one has muted=true,
     * onParticipantMuteChanged stores true and emits Mute(true).
     */
    private fun updateCallParticipantAndNotifyUpdates(participant: Participant) {
        val (id, clientId) = participant.identity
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
        // An empty client id never matches, and callers treat the null result as an unknown
        // participant.
        if (clientId.isEmpty()) return null

        return synchronized(participants) {
            // If a participant with the given clientId already exists, return it
            participants.firstOrNull { it.id == participantId && it.clientId == clientId }
                ?: run {
                    // Find a participant with the given id but a missing (empty) clientId
                    val index =
                        participants.indexOfFirst { it.id == participantId && it.clientId.isEmpty() }
                    // Example: the list holds (u1, ""), and a signal from (u1, "c7") turns that
                    // entry into (u1, "c7") and returns it. A later (u1, "c8") finds no empty
                    // entry and gets null.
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

    /**
     * Returns false for the local identity. No check for an existing entry is made here; callers
     * look one up first.
     */
    private fun addRemoteParticipantToList(participant: Participant) = synchronized(participants) {
        val toAdd = participant.takeIf { !it.isMe(currentUserIdentity()) }
        toAdd?.let { participants.add(it) } ?: false
    }

    /**
     * Appends all entries without filtering out the local user or duplicates.
     */
    private fun addParticipantsToList(participants: List<Participant>) = synchronized(participants) {
        this.participants.addAll(participants)
    }

    /**
     * Unlike tryToFindParticipant, this needs an exact match, and it also searches the local
     * participant. It returns the stored object, which the track callbacks then change directly.
     */
    private fun findParticipant(id: String, clientId: String): Participant? =
        synchronized(participants) {
            (participants + _localParticipant)
                .find { it.id == id && it.clientId == clientId }
        }

    // With a client id, a participant whose client id is still empty also matches by id.
    private fun tryToFindParticipant(id: String, clientId: String): Participant? =
        synchronized(participants) {
            // Example: a search for (u1, "") returns the first entry with id u1, whatever its
            // client id.
            if (clientId.isEmpty()) participants.find { it.id == id }
            else participants.find {
                (it.id == id && it.clientId == clientId) || (it.id == id && it.clientId.isEmpty())
            }
        }

    /**
     * Each notification runs later on the main thread, so values read inside the lambda, such as
     * _localParticipant, are read when it runs, not when it was queued.
     */
    private fun notifyCallEventChange(event: (listener: CallEventsListenerImpl) -> Unit) {
        scope.launch(Dispatchers.Main.immediate) {
            callEventsListeners.values.forEach { event(it) }
        }
    }

    /**
     * Two calls are equal when their ids are equal; no other field is compared.
     */
    override fun equals(other: Any?): Boolean {
        return other is Call && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Each listener is wrapped in CallEventsListenerImpl before it is stored.
     */
    fun setListener(key: String, callListener: CallEventsListener) {
        callEventsListeners[key] = CallEventsListenerImpl(callListener)
    }

    /**
     * Returns a new list with the local participant appended last.
     */
    fun getParticipants(): List<Participant> = synchronized(participants) {
        participants + localParticipant
    }

    fun getRemoteParticipants(): List<Participant> = synchronized(participants) {
        participants.toList()
    }

    /**
     * The change runs in scope, so it takes effect after this method returns.
     */
    fun setVideoEnabled(enabled: Boolean) {
        scope.launch { setVideoEnabledImpl(enabled) }
    }

    /**
     * The early return reads the flag on the caller's thread. This method itself sends no MUTE
     * signal and notifies no listener.
     */
    fun mute(mute: Boolean) {
        if (mute == _localParticipant.muted) return
        scope.launch {
            _localParticipant = _localParticipant.copy(muted = mute)
            callConnectionClient?.enableAudio(!mute)
        }
    }

    /**
     * The order is: local flag, listener event, connection client, then the HOLD signal, which is
     * queued if no session exists yet.
     */
    fun hold(hold: Boolean) {
        if (hold == _localParticipant.onHold) return
        scope.launch {
            _localParticipant = _localParticipant.copy(onHold = hold)
            notifyCallEventChange { it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Hold(hold)) }
            callConnectionClient?.hold(hold)
            sendHoldSignal(hold)
        }
    }

    /**
     * Sent only if SendSignalValidator allows it. The result is ignored once the launching
     * coroutine is no longer active. A success moves the local user to Ringing only from Idle.
     */
    fun sendRinging() {
        scope.launch {
            val ringingCallSignal = CallConnectionClient.makeSignal(this@Call) {
                setEvent(SignalEvent.RINGING)
            }
            if (SendSignalValidator.canSendSignal(ringingCallSignal, this@Call))
                transport.sendSignal(ringingCallSignal, id) {
                    if (!this@launch.isActive) return@sendSignal
                    it.onSuccess {
                        if (localParticipant.state == ParticipantState.Idle)
                            _localParticipant = withUpdatedState(_localParticipant, ParticipantState.Ringing)
                    }
                }
        }
    }

    /**
     * The invite goes through inviteParticipantImpl, so it is queued until a session exists.
     */
    fun invite(participantId: String) {
        scope.launch {
            inviteParticipantImpl(participantId)
        }
    }


    /**
     * Switches the call's media flow to SFU.
     */
    public fun switchToSfu(callBack: (Result<Boolean>) -> Unit = {}) {
        // The callback is invoked from scope, not on the main thread.
        scope.launch {
            switchToSfuImpl(callBack)
        }
    }

    /**
     * Add participants to the call during the call process.
     *
     * @param ids - The identifiers for the participants. Each is a unique id that identifies a Chat User.
     */
    public fun addParticipants(ids: List<String>) {
        // Ids already in the remote list, under any client id, and duplicates in the input are
        // dropped. Example: [a, b, b] with a already present sends only [b]; if no id is left,
        // nothing is sent.
        scope.launch {
            val notInChatParticipants = synchronized(participants) {
                ids.toSet().minus(participants.map { it.id }.toSet()).toList()
            }
            if (notInChatParticipants.isEmpty()) {
                return@launch
            }
            addParticipantsImpl(notInChatParticipants)
        }
    }

    /**
     * Start sharing the current screen to the call.
     */
    public fun startScreenShare(
        mediaProjectionResultIntent: Intent,
        resolution: Size = Size(540, 960),
        fps: Int = 20,
    ) {
        // A fresh manager is built for each start. If there is no application, it is null and
        // nothing starts.
        screenShareMediaManager = initScreenShareMediaManager()
        screenShareMediaManager?.startScreenShare(
            mediaProjectionResultIntent = mediaProjectionResultIntent,
            resolution = resolution,
            fps = fps
        )
    }

    /**
     * Stop sharing the current screen to the call.
     */
    public fun stopScreenShare() {
        // Stopping goes through the manager's own listener, so onScreenShareStopped restores the
        // camera tracks.
        screenShareMediaManager?.stopScreenShare()
    }

    /**
     * Returns the WebRTC statistics for a given participant.
     *
     * @param participant The participant for whom statistics are being requested.
     * @param callBack The callback to receive the statistics result.
     */
    public fun getParticipantStats(
        participant: Participant,
        callBack: (Result<RTCStatsReport>) -> Unit,
    ) {
        // Without a connection client, the callback gets a failure instead of stats.
        scope.launch {
            val result = callConnectionClient?.getParticipantStats(participant.id, participant.clientId)
                ?: Result.failure(Exception("Failed to get participant stats"))

            callBack(result)
        }
    }

    /**
     * Collects the WebRTC statistics of all participants known to this call.
     */
    public fun getStats(callBack: (List<ParticipantStatsReport>) -> Unit) {
        // Reports whose identity matches no participant, local or remote, are dropped. Without a
        // client the list is empty.
        scope.launch {
            val result = callConnectionClient?.getStats()?.mapNotNull { (identity, report) ->
                val participant = findParticipant(identity.id, identity.clientId)
                if (participant != null) {
                    ParticipantStatsReport(
                        participant = participant,
                        report = report
                    )
                } else null
            } ?: listOf()

            callBack(result)
        }
    }

    /**
     * Returns the list of currently active speakers.
     */
    public fun getActiveSpeakers(): List<ActiveSpeakerInfo> {
        // A snapshot of the current value of the flow that collectActiveSpeakerChanges observes.
        return activeSpeakerManager.activeSpeakers.value
    }

    /**
     * Gets the current audio level for a specific participant.
     */
    public fun getAudioLevel(participant: Participant): Double? {
        // Delegates to the speaker manager, which may return null for this participant.
        return activeSpeakerManager.getAudioLevel(participant)
    }

    /**
     * Checks if a participant is currently speaking.
     */
    public fun isSpeaking(participant: Participant): Boolean {
        // Answered by the speaker manager from its own data, not from this call's participant
        // list.
        return activeSpeakerManager.isSpeaking(participant)
    }

    /**
     * Checks if a participant is the dominant speaker.
     */
    public fun isDominantSpeaker(participant: Participant): Boolean {
        // Answered by the speaker manager, the same source that feeds onDominantSpeakerChanged.
        return activeSpeakerManager.isDominantSpeaker(participant)
    }

    override fun toString(): String {
        // Lists the same fields that updateCallOnSync and the join ack replace.
        return super.toString() + "(id='$id', state=$_state, sessionId=$_sessionId," +
                " createdBy=$_createdBy, metadata=$_metadata, mediaFlow=$_mediaFlow)"
    }

    /**
     * Forwards each peer connection change to the id-based overload, which notifies listeners by
     * default. Callbacks for unknown identities change nothing.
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

    /**
     * Receives local media changes and remote track events from the connection client. It finds
     * participants by exact identity and changes their track lists directly.
     */
    inner class ParticipantListenerImpl : ParticipantListener {
        /**
         * isEnabled false means muted. Listeners get the event and a MUTE signal is sent or
         * queued, but _localParticipant.muted is not changed here.
         */
        override fun onAudioChanged(isEnabled: Boolean) {
            notifyCallEventChange {
                it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Mute(!isEnabled))
            }
            scope.launch {
                sendMuteSignal(!isEnabled)
            }
        }

        /**
         * The video track is passed to listeners with the event. The signal goes through
         * sendVideoEnabledSignal, so it is queued before a session exists.
         */
        override fun onVideoChanged(isEnabled: Boolean, videoTrack: SCTVideoTrack) {
            notifyCallEventChange {
                it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Video(isEnabled, videoTrack))
            }
            scope.launch {
                sendVideoEnabledSignal(isEnabled)
            }
        }

        /**
         * The stored participant is changed in place, not replaced through copy. Tracks for
         * unknown identities are dropped.
         */
        override fun onRemoteVideoTrackAdded(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            participant.addVideoTrack(SCTVideoTrack(videoTrack))
            notifyCallEventChange {
                it.onRemoteVideoTrackAdded(this@Call, participant, videoTrack)
            }
        }

        override fun onRemoteVideoTrackRemoved(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            // Listeners hear of a removal only when the track was actually on that participant.
            if (participant.removeVideoTrack(videoTrack)) {
                notifyCallEventChange {
                    it.onRemoteVideoTrackRemoved(this@Call, participant, videoTrack)
                }
            }
        }

        override fun onRemoteAudioTrackAdded(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            participant.addAudioTrack(SCTAudioTrack(audioTrack))
            // An audio track registers the participant with the speaker manager, and removing it
            // below unregisters them.
            activeSpeakerManager.addParticipant(participant)
            notifyCallEventChange {
                it.onRemoteAudioTrackAdded(this@Call, participant, audioTrack)
            }
        }

        override fun onRemoteAudioTrackRemoved(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            if (participant.removeAudioTrack(audioTrack)) {
                activeSpeakerManager.removeParticipant(participant)
                notifyCallEventChange {
                    it.onRemoteAudioTrackRemoved(this@Call, participant, audioTrack)
                }
            }
        }

        /**
         * Clears every track and drops the participant from speaker detection without notifying
         * any listener.
         */
        override fun onPeerConnectionClosed(id: String, clientId: String) {
            val participant = findParticipant(id, clientId) ?: return
            participant.clearTracks()
            activeSpeakerManager.removeParticipant(participant)
        }
    }

    // Last in the class: every property is set before CallClient hands this call a signal.
    init { CallClient.instance?.register(this) }

    /**
     * Holds the log tag and the local-identity helper that the rest of the class uses.
     */
    companion object {
        private const val logTag = "Call"
        /**
         * Reads localParticipant at each call, so it follows any later reassignment of
         * _localParticipant.
         */
        internal fun Call.currentUserIdentity() = localParticipant.identity
    }
}
