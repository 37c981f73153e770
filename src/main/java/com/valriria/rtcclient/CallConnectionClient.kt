/*
 * Joins by making the local tracks and sending JOIN, then turns server signals into RTCClient
 * actions. These actions are offers, answers, remote SDP, ICE candidates and leaves, each keyed by
 * the sender's identity. In the other direction it sends the local participant's mute, hold, video
 * and screen-share events and the ICE candidates from RTCClient. Requests wait for the server's
 * reply before resuming. Connection states from RTCClient go to callEventListener, and
 * MEDIA_CONNECTED is sent at most once per media setup. makeSignal builds every outgoing signal
 * from the call, session, local sender and media flow.
 */
package com.valriria.rtcclient

import com.valriria.CallTransport
import com.valriria.call.Call
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.identity
import com.valriria.extensions.resumeIfActive
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.rtclisteners.CallEventListener
import com.valriria.rtcclient.rtclisteners.IIceCallBack
import com.valriria.rtcclient.rtclisteners.ParticipantListener
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import com.sceyt.chat.models.signal.Participant as SCTParticipant

/**
 * The call's signals to and from the server and its media connections: SDP and ICE travel in the
 * signals' metadata.
 */
class CallConnectionClient(
    val call: Call,
    private val signalService: CallTransport,
    internal var webrtcConnection: RTCClient?,
) : IIceCallBack {
    /**
     * Both listeners must be set before any connection state change, enableAudio or videoEnable.
     * Otherwise an UninitializedPropertyAccessException is thrown.
     */
    lateinit var callEventListener: CallEventListener
    lateinit var participantListener: ParticipantListener

    /** The participants this side has asked the SFU to connect. */
    val participants = Participants()

    /**
     * Both values are read from the call on every access, so a change of media flow on the call
     * shows here.
     */
    val mediaFlow get() = call.mediaFlow
    val sessionId get() = call.sessionId

    /**
     * Holds the pending join so cancelJoinIfPossible can cancel it. It is non-null only while join
     * waits.
     */
    private var joinRequest: CancellableContinuation<Result<Signal>>? = null
    /**
     * Keeps MEDIA_CONNECTED to a single send. handleSwitchCall resets it.
     */
    private var mediaConnectedSent = false

    init {
        // Registers this client with RTCClient so candidates and state changes are reported back
        // here.
        webrtcConnection?.connectionClient = this
    }

    /** Makes the local tracks and asks the server to join; gives the server's ack. */
    internal suspend fun join(): Result<Signal> {
        // The local tracks are made before JOIN so they already exist when any offer is created.
        webrtcConnection?.createLocalTracks()
        return try {
            suspendCancellableCoroutine { continuation ->
                joinRequest = continuation
                // The signal goes on the queue named by the call id. The server's reply resumes
                // the coroutine unless it was already cancelled.
                signalService.sendSignal(makeSignal(call) { setEvent(SignalEvent.JOIN) }, call.id) {
                    continuation.resumeIfActive(it)
                }
            }
        } finally {
            // Cleared on success, on failure and on cancellation alike.
            joinRequest = null
        }
    }

    /** In SFU, publishes to the media server and connects the participants already there. */
    internal suspend fun onJoined(ack: Signal) {
        // Any media flow other than SFU does nothing here.
        if (mediaFlow != MediaFlow.SFU) return
        // An identity built from the call id alone stands for the media server.
        sendP2POffer(ParticipantIdentity(call.id))
        // Each participant listed in the server's ack is handled in list order.
        ack.participants.forEach { sendConnectToParticipant(it) }
    }

    /**
     * Returns false when no join is pending. Cancelling makes the suspended join throw
     * CancellationException.
     */
    fun cancelJoinIfPossible(): Boolean = joinRequest?.cancel() ?: false

    /**
     * A successful reply maps to its participants list. A failure passes through unchanged.
     */
    suspend fun sendInvite(ids: List<String>): Result<List<SCTParticipant>> =
        request(makeSignal(call) {
            setEvent(SignalEvent.INVITE)
            setParticipants(ids.map { SCTParticipant(it) })
        }).map { it.participants }

    /**
     * The mute, hold, video and screen-share events are sent without a callback, so the server's
     * answer is not seen here.
     */
    fun sendMute(muted: Boolean) = send(if (muted) SignalEvent.MUTE else SignalEvent.UNMUTE)

    fun sendHold(hold: Boolean) = send(if (hold) SignalEvent.HOLD else SignalEvent.UNHOLD)

    fun sendVideoEnabled(enabled: Boolean) = send(if (enabled) SignalEvent.VIDEO_ON else SignalEvent.VIDEO_OFF)

    fun sendScreenShareStarted(started: Boolean) =
        send(if (started) SignalEvent.SCREEN_SHARE_ON else SignalEvent.SCREEN_SHARE_OFF)

    /** Asks the server to move the call to SFU; on success this side connects through it. */
    suspend fun switchCallType(): Result<Boolean> =
        request(makeSignal(call) {
            // handleSwitchCall runs only after the server accepts the switch. A failed request
            // returns its failure unchanged.
            setEvent(SignalEvent.SWITCH_MEDIA_FLOW)
            setMediaFlow(MediaFlow.SFU)
        }).map {
            handleSwitchCall()
            true
        }

    /** Closes the P2P connections and publishes to the SFU, keyed by the call id. */
    suspend fun handleSwitchCall() {
        // Closes every P2P connection before publishing. The flag is reset so the next CONNECTED
        // can announce media again.
        webrtcConnection?.closeAll()
        mediaConnectedSent = false
        sendP2POffer(ParticipantIdentity(call.id))
    }

    suspend fun sendP2POffer(identity: ParticipantIdentity) {
        // Sends nothing when there is no RTCClient or no offer is produced.
        val offer = webrtcConnection?.createOffer(CallParticipant(identity)) ?: return
        send(SignalEvent.OFFER, identity, mapOf(SDP to offer.description))
    }

    fun sendConnectMessage(identity: ParticipantIdentity) = send(SignalEvent.CONNECT, identity)

    suspend fun sendAnswer(signal: Signal) {
        val from = signal.fromIdentity()
        // A missing sdp entry still builds an offer, using empty text.
        val offer = SessionDescription(SessionDescription.Type.OFFER, signal.metadata[SDP].orEmpty())
        // The answer is sent only on success; a failed answer sends nothing.
        webrtcConnection?.createAnswer(CallParticipant(from), offer)
            ?.onSuccess { send(SignalEvent.ANSWER, from, mapOf(SDP to it.description)) }
    }

    suspend fun addRemoteSdp(signal: Signal) {
        val answer = SessionDescription(SessionDescription.Type.ANSWER, signal.metadata[SDP].orEmpty())
        webrtcConnection?.setRemoteDescription(CallParticipant(signal.fromIdentity()), answer)
    }

    fun addIceCandidate(signal: Signal) {
        // Each line holds "mid index sdp", and limit 3 keeps the spaces inside the sdp. For
        // example, "audio 0 candidate:1 1 udp" gives mid "audio", index 0 and the rest as sdp. A
        // line with fewer than three parts, or a non-numeric index, throws.
        val candidates = signal.metadata[CANDIDATES].orEmpty().lines().filter { it.isNotBlank() }.map {
            val (mid, index, sdp) = it.split(' ', limit = 3)
            IceCandidate(mid, index.toInt(), sdp)
        }
        webrtcConnection?.addIceCandidates(CallParticipant(signal.fromIdentity()), candidates)
    }

    fun receiveLeave(signal: Signal) {
        webrtcConnection?.closeConnection(CallParticipant(signal.fromIdentity()))
    }

    override fun onIceCandidates(participant: CallParticipant, candidates: Set<IceCandidate>) {
        // Writes the same one-line-per-candidate format that addIceCandidate reads.
        val text = candidates.joinToString("\n") { "${it.sdpMid} ${it.sdpMLineIndex} ${it.sdp}" }
        send(SignalEvent.ICE, participant.identity, mapOf(CANDIDATES to text))
    }

    internal fun onConnectionStateChanged(participant: CallParticipant, state: PeerConnectionState) {
        val (id, clientId) = participant.identity
        when (state) {
            PeerConnectionState.CONNECTING -> callEventListener.onParticipantConnecting(id, clientId)
            PeerConnectionState.CONNECTED -> callEventListener.onParticipantConnected(id, clientId)
            // DISCONNECTED is reported as reconnecting, FAILED and CLOSED as disconnected, and NEW
            // is ignored.
            PeerConnectionState.DISCONNECTED -> callEventListener.onParticipantReconnecting(id, clientId)
            PeerConnectionState.FAILED, PeerConnectionState.CLOSED ->
                callEventListener.onParticipantDisconnected(id, clientId)
            PeerConnectionState.NEW -> Unit
        }
        // MEDIA_CONNECTED needs the first CONNECTED since setup and the call's consent through
        // needSendMediaConnected.
        if (state == PeerConnectionState.CONNECTED && !mediaConnectedSent && call.needSendMediaConnected()) {
            // The flag is set before sending so a second CONNECTED cannot send again.
            mediaConnectedSent = true
            send(SignalEvent.MEDIA_CONNECTED)
        }
    }

    fun getParticipantPeerConnectionState(identity: ParticipantIdentity) =
        webrtcConnection?.getParticipantPeerConnectionState(identity)

    /**
     * isScreenShare is only logged; camera and screen tracks are replaced the same way.
     */
    fun replaceLocalVideoTrack(track: SCTVideoTrack, isScreenShare: Boolean) {
        CallLog.d("CallConnectionClient", "replace video track, screen share: $isScreenShare, callId: ${call.id}")
        webrtcConnection?.replaceVideoTrack(track.videoTrack)
    }

    fun enableAudio(enabled: Boolean) {
        webrtcConnection?.setAudioEnabled(enabled)
        participantListener.onAudioChanged(enabled)
    }

    fun videoEnable(enabled: Boolean) {
        // With no local video track nothing happens, and the listener is not told either.
        val track = call.localParticipant.videoTracks.firstOrNull() ?: return
        webrtcConnection?.setVideoEnabled(enabled)
        participantListener.onVideoChanged(enabled, track)
    }

    fun hold(hold: Boolean) {
        webrtcConnection?.setOnHold(hold)
    }

    /**
     * Fails when there is no RTCClient or it returns no stats.
     */
    suspend fun getParticipantStats(id: String, clientId: String): Result<RTCStatsReport> =
        webrtcConnection?.getStats(CallParticipant(ParticipantIdentity(id, clientId)))?.let { Result.success(it) }
            ?: Result.failure(Exception("No connection with participant $id"))

    /**
     * Gives an empty list when there is no RTCClient.
     */
    suspend fun getStats(): List<Pair<ParticipantIdentity, RTCStatsReport>> =
        webrtcConnection?.getConnectedStats()?.map { (participant, report) -> participant.identity to report }.orEmpty()

    /**
     * The pending join is cancelled first so its coroutine does not wait for a reply. Clearing
     * webrtcConnection afterwards makes later calls through it do nothing.
     */
    fun destroy() {
        cancelJoinIfPossible()
        webrtcConnection?.dispose()
        webrtcConnection = null
    }

    /**
     * One-way send without a callback. With no recipient, setTo is never called.
     */
    private fun send(event: SignalEvent, to: ParticipantIdentity? = null, metadata: Map<String, String> = emptyMap()) =
        signalService.sendSignal(makeSignal(call) {
            setEvent(event)
            to?.let { setTo(it.id, it.clientId) }
            setMetadata(metadata)
        }, call.id, null)

    /**
     * Suspends until the reply arrives. A reply that comes after cancellation is dropped.
     */
    private suspend fun request(signal: Signal): Result<Signal> = suspendCancellableCoroutine { continuation ->
        signalService.sendSignal(signal, call.id) { continuation.resumeIfActive(it) }
    }

    class Participants {
        /**
         * A concurrent set, so duplicates follow CallParticipant equality.
         */
        private val items = ConcurrentHashMap.newKeySet<CallParticipant>()

        fun findParticipant(identity: ParticipantIdentity) = items.find { it.identity == identity }

        /**
         * Returns false when an equal participant is already held.
         */
        fun addParticipant(participant: CallParticipant) = items.add(participant)
    }

    companion object {
        /**
         * The metadata keys shared by the sending and the receiving side.
         */
        private const val SDP = "sdp"
        private const val CANDIDATES = "candidates"

        /** A signal of this call from the local participant, completed by [block]. */
        fun makeSignal(call: Call, block: Signal.Builder.() -> Unit): Signal {
            // The sender is always the local participant.
            val (id, clientId) = call.localParticipant.identity
            return Signal.Builder()
                .setCallId(call.id)
                .setSessionId(call.sessionId)
                .setFrom(id, clientId)
                .setMediaFlow(call.mediaFlow)
                .apply(block)
                .build()
        }
    }
}
