/*
 * A call's lifecycle, where Closed carries the reason the call ended.
 */
package com.valriria.call.data

sealed class CallState {
    data object Idle : CallState()
    data object Connecting : CallState()
    data object Connected : CallState()
    data class Closed(val reason: EndCallReason) : CallState()
}
