// Stand-in for the chat SDK's call record that the server gives on sync: plain data.
package com.sceyt.chat.models.signal

data class CallData(
    val id: String,
    val sessionId: String,
    val mediaFlow: MediaFlow,
    val metadata: Map<String, String>?,
    val createdBy: String,
    val participants: List<Participant>,
)
