// Stand-in for the chat SDK's call participant record: plain data.
package com.sceyt.chat.models.signal

data class Participant(
    val id: String,
    val clientId: String = "",
    val state: ParticipantState = ParticipantState.Idle,
    val mediaConnectionState: MediaConnectionState = MediaConnectionState.Idle,
    val muted: Boolean = false,
    val onHold: Boolean = false,
    val videoEnabled: Boolean = false,
    val screenSharing: Boolean = false,
)
