package com.valriria.call.data

import com.sceyt.chat.models.signal.ParticipantState

/**
 * Why a call ended: the closed state the call takes and the state the local participant takes.
 */
sealed class EndCallReason(val localParticipantState: ParticipantState) {
    val state: CallState get() = CallState.Closed(this)

    data class Closed(val reason: String? = null) : EndCallReason(ParticipantState.Idle)
    data object Left : EndCallReason(ParticipantState.Left)
    data object NoAnswer : EndCallReason(ParticipantState.NoAnswer)
}
