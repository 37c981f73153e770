/*
 * Holds the local tracks and a map from participant to WebRTC peer connection, and runs offers,
 * answers, remote descriptions and ICE on it. Offers and answers first close the participant's old
 * connection. The other calls only look a connection up, and fail, return null or do nothing when
 * there is none. Local candidates leave in delayed batches per participant, and mute, video and
 * hold all end in track enabled flags.
 */
package com.valriria.rtcclient

import com.valriria.call.Call
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.rtclisteners.IIceCallBack
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * The call's WebRTC side: the local tracks and one peer connection per participant (in SFU, one
 * more keyed by the call id to publish).
 */
class RTCClient(val call: Call, private val useMediaProxy: Boolean) {
    val localParticipant get() = call.localParticipant

    /**
     * Must be set before any connection exists: the connection observers, closeConnection and the
     * ICE batches all read it.
     */
    internal lateinit var connectionClient: CallConnectionClient
    private val iceCallBack: IIceCallBack get() = connectionClient

    /**
     * Runs the ICE batch timers and is handed to RemoteSdpSetObserver; SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    private val scope = CoroutineScope(CoroutineContextProvider.default + SupervisorJob())
    private val peerConnections = ConcurrentHashMap<CallParticipant, PeerConnection>()
    /**
     * Guarded by its own monitor, since candidate callbacks and the batch timer may run on
     * different threads.
     */
    private val pendingCandidates = mutableMapOf<CallParticipant, MutableSet<IceCandidate>>()
    /**
     * Kept apart from muted and videoEnabled, so lifting hold restores them.
     */
    private var onHold = false

    fun createLocalTracks() {
        // A second call keeps the existing tracks.
        if (localParticipant.audioTracks.isNotEmpty()) return
        val (id, clientId) = localParticipant
        // Ids read id:clientId:kind:callId, e.g. me:me-phone:audio:<call id>.
        val audio = factory.createAudioTrack("$id:$clientId:audio:${call.id}", factory.createAudioSource(MediaConstraints()))
        audio.setEnabled(!localParticipant.muted)
        val video = if (call.videoCall) factory.createVideoTrack("$id:$clientId:video:${call.id}", factory.createVideoSource(false))
            .apply { setEnabled(localParticipant.videoEnabled) } else null
        call.setLocalParticipantTracks(listOf(SCTAudioTrack(audio)), listOfNotNull(video?.let { SCTVideoTrack(it) }))
    }

    /** A new connection with the local tracks, and its offer (applied locally); null if none was made. */
    suspend fun createOffer(participant: CallParticipant): SessionDescription? {
        val peerConnection = createPeerConnection(participant)
        // Both kinds get a send-receive transceiver even without a local track, so the offer
        // always has audio and video sections and remote media can still arrive.
        val sendRecv = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        val audio = localParticipant.audioTracks.firstOrNull()?.audioTrack
        val video = localParticipant.videoTracks.firstOrNull()?.videoTrack
        if (audio != null) peerConnection.addTransceiver(audio, sendRecv)
        else peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, sendRecv)
        if (video != null) peerConnection.addTransceiver(video, sendRecv)
        else peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, sendRecv)
        // Observer failures become null here; a connection that cannot be created throws before
        // this point.
        return runCatching {
            suspendCancellableCoroutine {
                peerConnection.createOffer(OfferSdpObserver(participant, this, peerConnection, it), MediaConstraints())
            }
        }.getOrNull()
    }

    /** A new connection that takes the remote offer, and its answer (applied locally). */
    suspend fun createAnswer(participant: CallParticipant, offer: SessionDescription): Result<SessionDescription> {
        val peerConnection = createPeerConnection(participant)
        // The answer is requested only after the offer was applied; otherwise that failure is
        // returned and no answer is made.
        return setRemoteDescription(peerConnection, participant, offer).mapCatching {
            suspendCancellableCoroutine {
                peerConnection.createAnswer(AnswerSdpObserver(participant, this, peerConnection, it), MediaConstraints())
            }
        }
    }

    suspend fun setRemoteDescription(participant: CallParticipant, description: SessionDescription): Result<Unit> {
        // Never creates a connection, so descriptions for unknown participants are refused.
        val peerConnection = peerConnections[participant]
            ?: return Result.failure(Exception("No connection with $participant"))
        return setRemoteDescription(peerConnection, participant, description)
    }

    private suspend fun setRemoteDescription(
        peerConnection: PeerConnection,
        participant: CallParticipant,
        description: SessionDescription,
    ): Result<Unit> = suspendCancellableCoroutine {
        peerConnection.setRemoteDescription(RemoteSdpSetObserver(scope, peerConnection, it, this, participant), description)
    }

    fun addIceCandidates(participant: CallParticipant, candidates: List<IceCandidate>) {
        // Candidates for a participant with no connection are dropped.
        val peerConnection = peerConnections[participant] ?: return
        candidates.forEach { peerConnection.addIceCandidate(it) }
    }

    fun getParticipantPeerConnectionState(identity: ParticipantIdentity) =
        peerConnections[CallParticipant(identity)]?.connectionState()

    /** Closes the participant's connection; its remote tracks are reported removed. */
    fun closeConnection(participant: CallParticipant) {
        // Removing first makes a repeated or concurrent close return here, so the callbacks fire
        // once.
        val peerConnection = peerConnections.remove(participant) ?: return
        val listener = connectionClient.participantListener
        // Tracks are reported before dispose; receivers without an audio or video track are
        // skipped.
        peerConnection.transceivers.forEach {
            when (val track = it.receiver.track()) {
                is AudioTrack -> listener.onRemoteAudioTrackRemoved(participant.id, participant.clientId, track)
                is VideoTrack -> listener.onRemoteVideoTrackRemoved(participant.id, participant.clientId, track)
            }
        }
        peerConnection.dispose()
        listener.onPeerConnectionClosed(participant.id, participant.clientId)
    }

    /**
     * The weakly consistent key iteration tolerates closeConnection removing entries during the
     * loop.
     */
    fun closeAll() = peerConnections.keys.forEach { closeConnection(it) }

    /**
     * Swaps every video sender's track without renegotiating; false leaves ownership with the
     * caller, and null stops sending video.
     */
    fun replaceVideoTrack(track: VideoTrack?) = peerConnections.values.forEach { peerConnection ->
        peerConnection.transceivers.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
            .forEach { it.sender.setTrack(track, false) }
    }

    fun setAudioEnabled(enabled: Boolean) {
        // With onHold true, setAudioEnabled(true) still leaves the tracks disabled.
        localParticipant.audioTracks.forEach { it.audioTrack?.setEnabled(enabled && !onHold) }
    }

    fun setVideoEnabled(enabled: Boolean) {
        localParticipant.videoTracks.forEach { it.videoTrack?.setEnabled(enabled && !onHold) }
    }

    /** On hold nothing is sent or played. */
    fun setOnHold(hold: Boolean) {
        onHold = hold
        // Re-applies the stored choices under the new flag: muted=true with hold=false keeps audio
        // off.
        setAudioEnabled(!localParticipant.muted)
        setVideoEnabled(localParticipant.videoEnabled)
        // Remote tracks are silenced as well, and re-enabled when hold ends.
        peerConnections.values.forEach { peerConnection ->
            peerConnection.transceivers.forEach { it.receiver.track()?.setEnabled(!hold) }
        }
    }

    suspend fun getStats(participant: CallParticipant): RTCStatsReport? {
        val peerConnection = peerConnections[participant] ?: return null
        return suspendCancellableCoroutine { continuation -> peerConnection.getStats { continuation.resume(it) } }
    }

    /**
     * Queries CONNECTED connections one after another; one closed before its query yields null and
     * is left out.
     */
    suspend fun getConnectedStats(): List<Pair<CallParticipant, RTCStatsReport>> =
        peerConnections.filterValues { it.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
            .keys.mapNotNull { participant -> getStats(participant)?.let { participant to it } }

    fun dispose() {
        // Cancelling first stops a waiting ICE batch from reaching the client after its
        // connections are gone.
        scope.cancel()
        closeAll()
        (localParticipant.audioTracks.mapNotNull { it.audioTrack } + localParticipant.videoTracks.mapNotNull { it.videoTrack })
            .forEach { it.dispose() }
    }

    private fun createPeerConnection(participant: CallParticipant): PeerConnection {
        // Keeps one connection per participant; the old one's remote tracks are reported removed.
        closeConnection(participant)
        val configuration = PeerConnection.RTCConfiguration().apply {
            // Relay-only gathering when the media proxy is on.
            if (useMediaProxy) iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }
        val peerConnection = factory.createPeerConnection(configuration, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = onLocalCandidate(participant, candidate)

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) =
                connectionClient.onConnectionStateChanged(participant, newState)

            override fun onTrack(transceiver: RtpTransceiver) {
                val listener = connectionClient.participantListener
                when (val track = transceiver.receiver.track()) {
                    is AudioTrack -> listener.onRemoteAudioTrackAdded(participant.id, participant.clientId, track)
                    is VideoTrack -> listener.onRemoteVideoTrackAdded(participant.id, participant.clientId, track)
                }
            }
        }) ?: throw IllegalStateException("Could not create a connection with $participant")
        // Stored only after creation succeeded; a null from the factory throws and leaves no
        // entry.
        peerConnections[participant] = peerConnection
        return peerConnection
    }

    // Candidates go out in one batch a little after the description they follow.
    private fun onLocalCandidate(participant: CallParticipant, candidate: IceCandidate) {
        // The candidate joins the participant's set, and first is true only when that set was
        // empty, so one timer starts per batch.
        val first = synchronized(pendingCandidates) {
            val batch = pendingCandidates.getOrPut(participant) { mutableSetOf() }
            batch.isEmpty().also { batch += candidate }
        }
        // E.g. candidates at 0, 30 and 80 ms go out together around 100 ms; one at 120 ms starts a
        // new batch sent around 220 ms.
        if (first) scope.launch {
            delay(ICE_BATCH_DELAY_MS)
            // Taking the set out under the lock means a later candidate starts a fresh batch
            // rather than being lost.
            val batch = synchronized(pendingCandidates) { pendingCandidates.remove(participant) }
            if (!batch.isNullOrEmpty()) iceCallBack.onIceCandidates(participant, batch)
        }
    }

    companion object {
        private const val ICE_BATCH_DELAY_MS = 100L

        /** One factory for the process: the calls' connections and the screen share's track. */
        val factory: PeerConnectionFactory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }
    }
}
