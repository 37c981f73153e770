package com.valriria.call.statemachines

import com.valriria.call.data.CallState

/**
 * Idle → Connecting → Connected; any state may close, and a closed call stays closed with its
 * first reason. A refused transition keeps the old state.
 */
object CallStateMachine {
    fun validateTransition(old: CallState, new: CallState): CallState {
        val allowed = when (old) {
            CallState.Idle -> new == CallState.Connecting || new is CallState.Closed
            CallState.Connecting -> new == CallState.Connected || new is CallState.Closed
            CallState.Connected -> new is CallState.Closed
            is CallState.Closed -> false
        }
        return if (allowed) new else old
    }
}
