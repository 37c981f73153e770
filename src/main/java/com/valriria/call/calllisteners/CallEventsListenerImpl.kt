package com.valriria.call.calllisteners

import com.valriria.call.Call
import com.valriria.call.data.CallState

/**
 * Wraps the caller's listener for the Call.
 */
class CallEventsListenerImpl(private val listener: CallEventsListener) : CallEventsListener by listener {
    fun notifyStateChanged(call: Call, state: CallState) = listener.onCallStateChanged(call, state)
}
