// Stand-in for the chat SDK's signal model (that SDK is not used here): plain data, only the members called.
package com.sceyt.chat.models.signal

data class Signal(
    val callId: String = "",
    val event: SignalEvent? = null,
    val from: String = "",
    val fromClientId: String = "",
    val to: String = "",
    val toClientId: String = "",
    val sessionId: String = "",
    val mediaFlow: MediaFlow = MediaFlow.P2P,
    val metadata: Map<String, String> = emptyMap(),
    val participants: List<Participant> = emptyList(),
) {
    class Builder(private var signal: Signal = Signal()) {
        fun setCallId(callId: String) = apply { signal = signal.copy(callId = callId) }
        fun setEvent(event: SignalEvent) = apply { signal = signal.copy(event = event) }
        fun setFrom(id: String, clientId: String) = apply { signal = signal.copy(from = id, fromClientId = clientId) }
        fun setTo(id: String, clientId: String) = apply { signal = signal.copy(to = id, toClientId = clientId) }
        fun setSessionId(sessionId: String) = apply { signal = signal.copy(sessionId = sessionId) }
        fun setMediaFlow(mediaFlow: MediaFlow) = apply { signal = signal.copy(mediaFlow = mediaFlow) }
        fun setMetadata(metadata: Map<String, String>) = apply { signal = signal.copy(metadata = metadata) }
        fun setParticipants(participants: List<Participant>) = apply { signal = signal.copy(participants = participants) }
        fun build() = signal
    }
}
