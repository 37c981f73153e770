package com.valriria.call.validators

import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent

/**
 * A closed call sends nothing; the local participant rings only while it is idle.
 */
object SendSignalValidator {
    fun canSendSignal(signal: Signal, call: Call): Boolean {
        if (signal.callId != call.id || call.state is CallState.Closed) return false
        return when (signal.event) {
            SignalEvent.RINGING -> call.localParticipant.state == ParticipantState.Idle
            else -> true
        }
    }
}
