package com.valriria.call

import com.valriria.CallClient
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.managers.ActiveSpeakerManager
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.statemachines.CallStateMachine
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.identity
import com.valriria.extensions.isMe
import com.valriria.extensions.toCallParticipant
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.RTCClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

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
    private val scope by lazy { CoroutineScope(CoroutineContextProvider.default) }
    private val callEventsListeners = ConcurrentHashMap<String, CallEventsListenerImpl>()

    internal var callConnectionClient: CallConnectionClient? = null

    private var screenShareMediaManager: ScreenShareMediaManager? = null

    private val activeSpeakerManager by lazy { ActiveSpeakerManager(this@Call) }

    private val transport
        get() = CallClient.requireInstance().transport

    // Remote participants only; the local user is kept separately in _localParticipant
    private val participants = Collections.synchronizedList(
        participants.filter { !it.isMe(currentUserIdentity()) }.toMutableList()
    )

    val createdBy get() = _createdBy

    val state get() = _state

    val mediaFlow get() = _mediaFlow

    val metadata get() = _metadata

    val sessionId get() = _sessionId

    val localParticipant get() = _localParticipant

    private var _state: CallState = CallState.Idle
        set(value) {
            // The state machine may substitute another state for the one requested, so the stored
            // value can differ from what was assigned.
            val newValue = CallStateMachine.validateTransition(field, value)
            // Listeners are notified only on a real change, so assigning the current state again
            // emits nothing.
            if (field != newValue) {
                field = newValue
                notifyCallEventChange { notifyStateChanged(this@Call, newValue) }
            }
        }

    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()

    private val screenShareMutex by lazy { Mutex() }

    /**
     * Without a comparator, PriorityBlockingQueue orders by the elements' natural ordering, not by
     * insertion order.
     */
    private val pendingEvents by lazy { PriorityBlockingQueue<PendingCallEvent>() }

    private fun initCallConnectionClient(useMediaProxy: Boolean): CallConnectionClient {
        return CallConnectionClient(
            call = this,
            signalService = transport,
            rtcClient = RTCClient(this, useMediaProxy)
        ).apply {
            callEventListener = CallEventListenerImpl()
            participantListener = ParticipantListenerImpl()
        }
    }

    // Active speaker detection

    private fun startActiveSpeakerDetection() {
        activeSpeakerManager.start()
        collectActiveSpeakerChanges()
    }

    private fun collectActiveSpeakerChanges() {
        activeSpeakerManager.activeSpeakers
                .onEach { activeSpeakers ->
                    notifyCallEventChange {
                        onActiveSpeakersChanged(this@Call, activeSpeakers)
                    }
                }.launchIn(scope)

        activeSpeakerManager.dominantSpeaker.onEach { info ->
            notifyCallEventChange {
                onDominantSpeakerChanged(call = this@Call, info = info)
            }
        }.launchIn(scope)
    }


    /**
     * Handle successful join ack
     * Only responsible for state transitions and emitting events.
     */
    private fun handleJoinAck(signal: Signal): Result<Call> {
        // Connected is set before the metadata check, so a missing createdBy ends the call from
        // the Connected state.
        _state = CallState.Connected

        val participants = signal.participants
        _sessionId = signal.sessionId
        _metadata = signal.metadata
        // A join ack without createdBy is treated as fatal: the call is left and closed, and the
        // join fails.
        _createdBy = signal.metadata["createdBy"]
                ?: return Exception("No createdBy in metadata").let {
                    leave()
                    endCallWithReason(EndCallReason.Closed(it.message))
                    Result.failure(it)
                }
        _localParticipant = _localParticipant.withUpdatedStates(
            ParticipantState.Joined, ParticipantConnectionState.Connected, isLocal = true
        )

        participants?.forEach {

            // The ack may list the local user too, who must stay out of the remote-only
            // participant list.
            val participant = it.toCallParticipant().takeIf { !it.isMe(currentUserIdentity()) }
            if (participant != null){
                this.upsertParticipant(participant)
            }
        }

        // Detection starts only once connected, and each call launches new collectors in scope.
        startActiveSpeakerDetection()

        // Queued events are sent only after the session and participants from the ack are applied.
        sendPendingEvents()

        return Result.success(this)
    }

    private var joinInProgress: CompletableDeferred<Unit>? = null

    /**
     * Start the join process.
     * Must return result after 1 minute if not connected.
     */
    internal fun join(
            options: JoinCallOptions,
            callback: (Result<Call>) -> Unit
    ) {
        scope.launch {
            if (state is CallState.Closed) {
                callback(Result.failure(Exception("Could not join to call. Call is closed")))
                return@launch
            }

            // A second join while one is still connecting reports success at once, without waiting
            // for the first to finish.
            if (state == CallState.Connecting || state == CallState.Connected) {
                callback(Result.success(this@Call))
                return@launch
            }

            _state = CallState.Connecting

            _localParticipant = _localParticipant.withUpdatedStates(
                state = ParticipantState.Idle,
                connectionState = ParticipantConnectionState.Connecting,
                isLocal = true
            )

            // An existing connection client is reused across joins, so useMediaProxy applies only
            // when it is first created.
            val client = callConnectionClient
                ?: initCallConnectionClient(options.useMediaProxy).also {
                    callConnectionClient = it
                }

            joinInProgress = CompletableDeferred()

            try {
                // One minute is 60000 ms; past that the join is cancelled and handled as a
                // timeout.
                withTimeout(1.minutes.inWholeMilliseconds) {
                    performJoin(
                        client = client,
                        options = options,
                        call = this@Call,
                        callback = callback
                    )
                }
            } catch (e: TimeoutCancellationException) {
                // The call is closed before the callback runs, so the caller sees a closed call.
                endCallWithReason(EndCallReason.Closed("Not connected."))
                callback(Result.failure(Throwable("Not connected")))
            } finally {
                // Runs on success, timeout or any other exception, so anyone waiting on
                // joinInProgress is always released.
                joinInProgress?.complete(Unit)
                joinInProgress = null
            }
        }
    }

    /**
     * Emit leave. It needed to rtc disconnect and remove room.
     */
    internal fun leave() {
        disconnect(EndCallReason.ClientServiceCalled)
    }

    companion object {
        private const val logTag = "Call"
        /**
         * The participant filter at construction relies on this, so _localParticipant must already
         * hold the current user's identity.
         */
        internal fun Call.currentUserIdentity() = localParticipant.identity
    }
}
