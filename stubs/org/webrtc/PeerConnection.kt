// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; descriptions, states, tracks and stats are computed from what the caller set, synchronously.
package org.webrtc

import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.MediaStreamTrack.MediaType
import org.webrtc.RtpTransceiver.RtpTransceiverDirection

private val nextPort = AtomicInteger(50000)

/**
 * A peer connection that negotiates with a plain-text SDP of its own:
 * a header line `v=0 stand-in`, then per transceiver `m=<audio|video> <mid> <direction> <track id or ->`.
 * Every callback happens on the caller's thread, before the call that caused it returns.
 */
class PeerConnection internal constructor(
    private val iceTransportsType: IceTransportsType,
    private val observer: Observer,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class IceTransportsType { ALL, RELAY }

    class RTCConfiguration {
        var iceTransportsType: IceTransportsType = IceTransportsType.ALL
    }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)

        fun onIceGatheringChange(newState: IceGatheringState) {}

        fun onConnectionChange(newState: PeerConnectionState) {}

        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private class MLine(val mediaType: MediaType, val mid: String, val direction: RtpTransceiverDirection, val trackId: String?)

    private val transceiverList = mutableListOf<RtpTransceiver>()
    private var signaling = SignalingState.STABLE
    private var connection = PeerConnectionState.NEW
    private var localSet = false
    private var remoteLines: List<MLine>? = null
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private val port = nextPort.getAndIncrement()
    private var candidateCount = 0
    private var closed = false

    val transceivers: List<RtpTransceiver>
        get() = transceiverList.toList()

    fun connectionState(): PeerConnectionState = connection

    fun signalingState(): SignalingState = signaling

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        newTransceiver(if (track.kind() == "audio") MediaType.MEDIA_TYPE_AUDIO else MediaType.MEDIA_TYPE_VIDEO, init.direction, track)

    fun addTransceiver(mediaType: MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        newTransceiver(mediaType, init.direction, null)

    private fun newTransceiver(mediaType: MediaType, direction: RtpTransceiverDirection, track: MediaStreamTrack?): RtpTransceiver {
        check(!closed) { "PeerConnection is closed" }
        // The mid is the transceiver's index, set at creation. In org.webrtc the mid stays null
        // until a description is applied.
        val transceiver = RtpTransceiver(mediaType, direction, RtpSender(track), RtpReceiver(), transceiverList.size.toString())
        transceiverList.add(transceiver)
        return transceiver
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("createOffer: PeerConnection is closed")
        val lines = transceiverList.map { MLine(it.mediaType, it.mid, it.direction, it.sender.track()?.id()) }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, write(lines)))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("createAnswer: PeerConnection is closed")
        val offer = remoteLines
        if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
            return observer.onCreateFailure("createAnswer: no remote offer applied (signaling state $signaling)")
        }
        val lines = offer.map { line ->
            val transceiver = transceiverList.firstOrNull { it.mid == line.mid }
            val local = transceiver?.direction ?: RtpTransceiverDirection.INACTIVE
            val send = local.sends() && line.direction.receives()
            val receive = local.receives() && line.direction.sends()
            MLine(line.mediaType, line.mid, direction(send, receive), transceiver?.sender?.track()?.id())
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, write(lines)))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed) return observer.onSetFailure("setLocalDescription: PeerConnection is closed")
        val lines = parse(sdp.description) ?: return observer.onSetFailure("setLocalDescription: unparsable description")
        signaling = when {
            // Only the offer from STABLE and the answer in HAVE_REMOTE_OFFER are accepted.
            // org.webrtc also accepts a new local offer in HAVE_LOCAL_OFFER, which fails here.
            sdp.type == SessionDescription.Type.OFFER && signaling == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
            sdp.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
            else -> return observer.onSetFailure("setLocalDescription: cannot apply a local ${sdp.type} in state $signaling")
        }
        localSet = true
        observer.onSetSuccess()
        // A single loopback candidate is gathered per applied local description, with the first
        // m-line's mid and index 0. org.webrtc gathers candidates per network interface and ICE
        // server.
        gather(lines.firstOrNull()?.mid ?: "0")
        checkConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed) return observer.onSetFailure("setRemoteDescription: PeerConnection is closed")
        val lines = parse(sdp.description) ?: return observer.onSetFailure("setRemoteDescription: unparsable description")
        val isOffer = sdp.type == SessionDescription.Type.OFFER
        signaling = when {
            isOffer && signaling == SignalingState.STABLE -> SignalingState.HAVE_REMOTE_OFFER
            !isOffer && signaling == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> return observer.onSetFailure("setRemoteDescription: cannot apply a remote ${sdp.type} in state $signaling")
        }
        remoteLines = lines
        val added = mutableListOf<RtpTransceiver>()
        for (line in lines) {
            // An offered m-line without a transceiver of that mid gets a new RECV_ONLY one without a track.
            val transceiver = transceiverList.firstOrNull { it.mid == line.mid && it.mediaType == line.mediaType }
                ?: (if (isOffer) RtpTransceiver(line.mediaType, RtpTransceiverDirection.RECV_ONLY, RtpSender(null), RtpReceiver(), line.mid)
                    .also { transceiverList.add(it) } else continue)
            val trackId = line.trackId
            if (trackId != null && line.direction.sends() && transceiver.direction.receives() &&
                transceiver.receiver.track()?.id() != trackId
            ) {
                val track = if (transceiver.mediaType == MediaType.MEDIA_TYPE_AUDIO) AudioTrack(trackId) else VideoTrack(trackId)
                track.isRemote = true
                transceiver.receiver.remoteTrack = track
                added.add(transceiver)
            }
        }
        observer.onSetSuccess()
        for (transceiver in added) notify { onTrack(transceiver) }
        checkConnected()
    }

    /** False when closed; otherwise stores the candidate. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed) return false
        remoteCandidates.add(candidate)
        checkConnected()
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        signaling = SignalingState.CLOSED
        connection = PeerConnectionState.CLOSED
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    // This only closes. In org.webrtc, dispose also frees the native connection, after which the
    // object must not be used.
    fun dispose() {
        close()
    }

    // Reports only the connection state and one outbound or inbound entry per track. org.webrtc
    // reports many more stats types and members, such as packet and byte counts.
    fun getStats(callback: RTCStatsCollectorCallback) {
        val now = System.nanoTime() / 1000
        val stats = LinkedHashMap<String, RTCStats>()
        fun put(type: String, id: String, members: Map<String, Any>) {
            stats[id] = RTCStats(now, type, id, members)
        }
        put("peer-connection", "PC", mapOf("connectionState" to connection.name))
        for (transceiver in transceiverList) {
            val kind = if (transceiver.mediaType == MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"
            transceiver.sender.track()?.let {
                put("outbound-rtp", "OUT-${transceiver.mid}", mapOf("kind" to kind, "trackIdentifier" to it.id(), "mid" to transceiver.mid))
            }
            transceiver.receiver.track()?.let {
                val members = linkedMapOf<String, Any>("kind" to kind, "trackIdentifier" to it.id(), "mid" to transceiver.mid)
                if (it is AudioTrack) members["audioLevel"] = it.level
                put("inbound-rtp", "IN-${transceiver.mid}", members)
            }
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    private fun gather(mid: String) {
        notify { onIceGatheringChange(IceGatheringState.GATHERING) }
        candidateCount++
        val type = if (iceTransportsType == IceTransportsType.RELAY) "relay" else "host"
        notify { onIceCandidate(IceCandidate(mid, 0, "candidate:$candidateCount 1 udp 2122260223 127.0.0.1 $port typ $type")) }
        notify { onIceGatheringChange(IceGatheringState.COMPLETE) }
    }

    private fun checkConnected() {
        // CONNECTED follows as soon as both descriptions are set and one remote candidate is held,
        // with no connectivity check. Here the state is never DISCONNECTED or FAILED.
        if (closed || signaling != SignalingState.STABLE || !localSet || remoteLines == null || remoteCandidates.isEmpty()) return
        if (connection == PeerConnectionState.CONNECTED || connection == PeerConnectionState.CONNECTING) return
        connection = PeerConnectionState.CONNECTING
        notify { onConnectionChange(PeerConnectionState.CONNECTING) }
        if (closed) return
        connection = PeerConnectionState.CONNECTED
        notify { onConnectionChange(PeerConnectionState.CONNECTED) }
    }

    /** Calls the observer unless the connection was closed (no callbacks after close). */
    private inline fun notify(call: Observer.() -> Unit) {
        if (!closed) observer.call()
    }

    private fun write(lines: List<MLine>): String = buildString {
        append("v=0 stand-in\n")
        for (line in lines) {
            val kind = if (line.mediaType == MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"
            append("m=$kind ${line.mid} ${DIRECTIONS.getValue(line.direction)} ${line.trackId ?: "-"}\n")
        }
    }

    /** The m-lines of a description, or null when it is not one of ours. */
    private fun parse(text: String): List<MLine>? {
        val rows = text.split('\n').map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (rows.isEmpty() || !rows[0].startsWith("v=0")) return null
        val lines = rows.drop(1).map { row ->
            val parts = row.removePrefix("m=").split(' ', limit = 4)
            if (!row.startsWith("m=") || parts.size != 4) return null
            val mediaType = when (parts[0]) {
                "audio" -> MediaType.MEDIA_TYPE_AUDIO
                "video" -> MediaType.MEDIA_TYPE_VIDEO
                else -> return null
            }
            val direction = DIRECTIONS.entries.firstOrNull { it.value == parts[2] }?.key ?: return null
            if (parts[1].isEmpty() || parts[3].isEmpty()) return null
            MLine(mediaType, parts[1], direction, parts[3].takeIf { it != "-" })
        }
        if (lines.map { it.mid }.toSet().size != lines.size) return null
        return lines
    }

    private companion object {
        val DIRECTIONS = mapOf(
            RtpTransceiverDirection.SEND_RECV to "sendrecv",
            RtpTransceiverDirection.SEND_ONLY to "sendonly",
            RtpTransceiverDirection.RECV_ONLY to "recvonly",
            RtpTransceiverDirection.INACTIVE to "inactive",
        )

        fun RtpTransceiverDirection.sends() =
            this == RtpTransceiverDirection.SEND_RECV || this == RtpTransceiverDirection.SEND_ONLY

        fun RtpTransceiverDirection.receives() =
            this == RtpTransceiverDirection.SEND_RECV || this == RtpTransceiverDirection.RECV_ONLY

        fun direction(send: Boolean, receive: Boolean) = when {
            send && receive -> RtpTransceiverDirection.SEND_RECV
            send -> RtpTransceiverDirection.SEND_ONLY
            receive -> RtpTransceiverDirection.RECV_ONLY
            else -> RtpTransceiverDirection.INACTIVE
        }
    }
}
