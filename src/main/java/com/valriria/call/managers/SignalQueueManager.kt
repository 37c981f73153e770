package com.valriria.call.managers

import com.sceyt.chat.models.signal.Signal

/**
 * Interface to queue [Signal]s per call id.
 */
interface SignalQueueManager {
    /**
     * Signals are kept per call id, in the order they were added.
     */
    fun addSignalToQueue(signal: Signal)

    fun getCallSignals(callId: String): List<Signal>

    fun clearCallSignals(callId: String)

    fun clearAll()

    fun getAllSignals(): Map<String, List<Signal>>
}
