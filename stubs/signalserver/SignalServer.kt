// Stand-in for the chat server that relays a call's signals, in process: participants register
// (connect), and it answers JOIN, INVITE, SWITCH_MEDIA_FLOW and sync from the call state it keeps,
// relays a signal with a `to` to that participant and any other to the call's other participants.
// In SFU mode it also plays the media server's side of each negotiation (see MediaEndpoint).
package signalserver

import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.MediaConnectionState
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.RtpTransceiver.RtpTransceiverDirection

/**
 * @param sfuEnabled whether a media server is there to switch calls to SFU.
 */
class SignalServer(var sfuEnabled: Boolean = true) {
    class ServerCall(val id: String, createdBy: String, var mediaFlow: MediaFlow) {
        val sessionId = UUID.randomUUID().toString()
        val metadata = mutableMapOf("createdBy" to createdBy)
        val participants = CopyOnWriteArrayList<Participant>()

        fun data() = CallData(id, sessionId, mediaFlow, metadata.toMap(), metadata["createdBy"].orEmpty(), participants.toList())
    }

    val calls = ConcurrentHashMap<String, ServerCall>()
    private val connections = CopyOnWriteArrayList<Connection>()
    private val sfu = MediaEndpoint()

    fun connect(id: String, clientId: String) = Connection(id, clientId).also { connections += it }

    /**
     * A participant's connection. While disconnected, what it sends waits and what is sent to it
     * is lost; reconnecting sends what waited, then tells the owner.
     */
    inner class Connection(val id: String, val clientId: String) {
        var onSignal: (Signal) -> Unit = {}
        var onReconnected: () -> Unit = {}
        var connected = true
            private set
        private val waiting = mutableListOf<() -> Unit>()

        fun send(signal: Signal, answer: ((Result<Signal>) -> Unit)?) =
            whenConnected { handle(this, signal.copy(from = id, fromClientId = clientId), answer ?: {}) }

        fun getCallData(callId: String, answer: (Result<CallData>) -> Unit) = whenConnected {
            answer(calls[callId]?.let { Result.success(it.data()) } ?: Result.failure(Exception("No call $callId")))
        }

        fun disconnect() {
            connected = false
        }

        fun reconnect() {
            connected = true
            synchronized(waiting) { waiting.toList().also { waiting.clear() } }.forEach { it() }
            onReconnected()
        }

        internal fun deliver(signal: Signal) {
            if (connected) onSignal(signal)
        }

        private fun whenConnected(action: () -> Unit) =
            if (connected) action() else synchronized(waiting) { waiting += action }
    }

    @Synchronized
    private fun handle(from: Connection, signal: Signal, answer: (Result<Signal>) -> Unit) {
        if (signal.event == SignalEvent.JOIN)
            calls.getOrPut(signal.callId) { ServerCall(signal.callId, from.id, signal.mediaFlow) }
        val call = calls[signal.callId] ?: return answer(Result.failure(Exception("No call ${signal.callId}")))
        val out = signal.copy(sessionId = call.sessionId, mediaFlow = call.mediaFlow)
        when (signal.event) {
            SignalEvent.JOIN -> {
                val joined = update(call, from) { it.copy(state = ParticipantState.Joined) }
                answer(Result.success(out.copy(participants = call.participants.toList(), metadata = call.metadata.toMap())))
                relay(call, out.copy(participants = listOf(joined)))
            }
            SignalEvent.INVITE -> {
                val invited = signal.participants.filter { p -> call.participants.none { it.id == p.id } }
                    .map { Participant(it.id) }
                call.participants += invited
                answer(Result.success(out.copy(participants = invited)))
                invited.forEach { relay(call, out.copy(to = it.id, toClientId = "", participants = invited)) }
                relay(call, out.copy(participants = invited)) { c -> invited.none { it.id == c.id } }
            }
            SignalEvent.SWITCH_MEDIA_FLOW -> {
                if (!sfuEnabled) return answer(Result.failure(Exception("No media server for call ${call.id}")))
                call.mediaFlow = MediaFlow.SFU
                answer(Result.success(out.copy(mediaFlow = MediaFlow.SFU)))
                relay(call, out.copy(mediaFlow = MediaFlow.SFU))
            }
            else -> if (call.mediaFlow == MediaFlow.SFU && signal.event in MEDIA_EVENTS) {
                answer(Result.success(out))
                mediaServer(call, from, out)
            } else {
                flags[signal.event]?.let { change -> update(call, from, change) }
                answer(Result.success(out))
                relay(call, out)
            }
        }
    }

    // What each signal changes in the sender's record.
    private val flags: Map<SignalEvent?, (Participant) -> Participant> = mapOf(
        SignalEvent.RINGING to { it.copy(state = ParticipantState.Ringing) },
        SignalEvent.DECLINE to { it.copy(state = ParticipantState.Declined) },
        SignalEvent.LEAVE to { it.copy(state = ParticipantState.Left, mediaConnectionState = MediaConnectionState.Idle) },
        SignalEvent.MEDIA_CONNECTED to { it.copy(mediaConnectionState = MediaConnectionState.Connected) },
        SignalEvent.MUTE to { it.copy(muted = true) },
        SignalEvent.UNMUTE to { it.copy(muted = false) },
        SignalEvent.HOLD to { it.copy(onHold = true) },
        SignalEvent.UNHOLD to { it.copy(onHold = false) },
        SignalEvent.VIDEO_ON to { it.copy(videoEnabled = true) },
        SignalEvent.VIDEO_OFF to { it.copy(videoEnabled = false) },
        SignalEvent.SCREEN_SHARE_ON to { it.copy(screenSharing = true) },
        SignalEvent.SCREEN_SHARE_OFF to { it.copy(screenSharing = false) },
    )

    // The sender's record, matched by id and client id (or an invited record without one), changed.
    private fun update(call: ServerCall, from: Connection, change: (Participant) -> Participant): Participant {
        val index = call.participants.indexOfFirst { it.id == from.id && it.clientId == from.clientId }
            .takeIf { it >= 0 } ?: call.participants.indexOfFirst { it.id == from.id && it.clientId.isEmpty() }
        val old = if (index >= 0) call.participants[index] else Participant(from.id)
        val new = change(old.copy(clientId = from.clientId))
        if (index >= 0) call.participants[index] = new else call.participants += new
        return new
    }

    private fun relay(call: ServerCall, signal: Signal, also: (Connection) -> Boolean = { true }) {
        val targets = connections.filter { connection ->
            if (signal.to.isNotEmpty())
                connection.id == signal.to && (signal.toClientId.isEmpty() || connection.clientId == signal.toClientId)
            else !(connection.id == signal.from && connection.clientId == signal.fromClientId) &&
                    call.participants.any { it.id == connection.id && (it.clientId.isEmpty() || it.clientId == connection.clientId) }
        }
        targets.filter(also).forEach { it.deliver(signal) }
    }

    // The media server: a leg per (client, what it publishes to or receives).
    private fun mediaServer(call: ServerCall, from: Connection, signal: Signal) {
        val key = signal.to to signal.toClientId
        val leg = "${call.id}|${from.id}/${from.clientId}|${key.first}/${key.second}"
        val reply: Reply = { event, metadata ->
            from.deliver(signal.copy(event = event, from = key.first, fromClientId = key.second,
                to = from.id, toClientId = from.clientId, metadata = metadata))
        }
        when (signal.event) {
            SignalEvent.OFFER -> sfu.answer(leg, signal.metadata["sdp"].orEmpty(), emptyList(), reply)
            SignalEvent.ANSWER -> sfu.applyAnswer(leg, signal.metadata["sdp"].orEmpty())
            SignalEvent.ICE -> sfu.addCandidates(leg, signal.metadata["candidates"].orEmpty())
            else -> {
                val published = sfu.receivedTracks("${call.id}|${key.first}/${key.second}|${call.id}/")
                sfu.offer(leg, published, RtpTransceiverDirection.SEND_ONLY, reply)
            }
        }
    }

    private companion object {
        val MEDIA_EVENTS = setOf(SignalEvent.OFFER, SignalEvent.ANSWER, SignalEvent.ICE, SignalEvent.CONNECT)
    }
}
