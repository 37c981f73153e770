package com.valriria.call.validators

import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.sceyt.chat.models.signal.Signal

/**
 * A call handles only its own signals, and none once it is closed.
 */
object ReceiveSignalValidator {
    fun canHandleSignal(signal: Signal, call: Call): Boolean =
        signal.callId == call.id && call.state !is CallState.Closed
}
