// Stand-in: the media side of a party other than this SDK (the SFU that the signalling-server
// stand-in plays, or a remote participant that a test plays), on the org.webrtc stand-in. One
// connection per leg; SDP and ICE go out through the leg's reply, ICE after the description.
package signalserver

import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.RtpTransceiver.RtpTransceiverInit
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

typealias Reply = (event: SignalEvent, metadata: Map<String, String>) -> Unit

class MediaEndpoint {
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private val candidates = ConcurrentHashMap<String, MutableList<IceCandidate>>()
    val connections = ConcurrentHashMap<String, PeerConnection>()

    fun createAudioTrack(id: String) = factory.createAudioTrack(id, factory.createAudioSource(MediaConstraints()))

    fun createVideoTrack(id: String) = factory.createVideoTrack(id, factory.createVideoSource(false))

    fun offer(leg: String, tracks: List<MediaStreamTrack>, direction: RtpTransceiverDirection, reply: Reply) {
        val connection = newConnection(leg)
        tracks.forEach { connection.addTransceiver(it, RtpTransceiverInit(direction)) }
        connection.createOffer(created(connection, SignalEvent.OFFER, reply), MediaConstraints())
        sendCandidates(leg, reply)
    }

    fun answer(leg: String, offer: String, tracks: List<MediaStreamTrack>, reply: Reply) {
        val connection = newConnection(leg)
        connection.setRemoteDescription(Observer(), SessionDescription(SessionDescription.Type.OFFER, offer))
        connection.transceivers.forEach { transceiver ->
            tracks.firstOrNull { it.kind() == transceiver.mediaType.kind }?.let {
                transceiver.direction = RtpTransceiverDirection.SEND_RECV
                transceiver.sender.setTrack(it, false)
            }
        }
        connection.createAnswer(created(connection, SignalEvent.ANSWER, reply), MediaConstraints())
        sendCandidates(leg, reply)
    }

    fun applyAnswer(leg: String, answer: String) =
        connections[leg]?.setRemoteDescription(Observer(), SessionDescription(SessionDescription.Type.ANSWER, answer))

    fun addCandidates(leg: String, text: String) = text.lines().filter { it.isNotBlank() }.forEach {
        val (mid, index, sdp) = it.split(' ', limit = 3)
        connections[leg]?.addIceCandidate(IceCandidate(mid, index.toInt(), sdp))
    }

    fun receivedTracks(leg: String) = connections[leg]?.transceivers?.mapNotNull { it.receiver.track() }.orEmpty()

    fun close(leg: String) = connections.remove(leg)?.dispose()

    private fun newConnection(leg: String): PeerConnection {
        close(leg)
        return factory.createPeerConnection(PeerConnection.RTCConfiguration(), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                candidates.getOrPut(leg) { mutableListOf() } += candidate
            }
        })!!.also { connections[leg] = it }
    }

    private fun created(connection: PeerConnection, event: SignalEvent, reply: Reply) = Observer { description ->
        connection.setLocalDescription(Observer(), description)
        reply(event, mapOf("sdp" to description.description))
    }

    /**
     * Sends the gathered candidates in one ICE reply right after the description. That works only
     * because the org.webrtc here gathers them while the description is made, before createOffer
     * or createAnswer returns. Real WebRTC reports the description and each candidate later, on
     * its own thread, so at this point it would usually have none gathered, and the method would
     * return without replying.
     */
    private fun sendCandidates(leg: String, reply: Reply) {
        val gathered = candidates.remove(leg) ?: return
        reply(SignalEvent.ICE, mapOf("candidates" to gathered.joinToString("\n") { "${it.sdpMid} ${it.sdpMLineIndex} ${it.sdp}" }))
    }

    private val MediaStreamTrack.MediaType.kind get() = if (this == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"

    private class Observer(private val onCreated: (SessionDescription) -> Unit = {}) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = onCreated(sdp!!)
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
