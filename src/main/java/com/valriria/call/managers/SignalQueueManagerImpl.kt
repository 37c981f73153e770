/*
 * Queues signals in memory by call id, storing a new list under the id for each added signal.
 * Unknown ids read as empty lists.
 */
package com.valriria.call.managers

import com.sceyt.chat.models.signal.Signal
import java.util.Collections

class SignalQueueManagerImpl : SignalQueueManager {

    private val queuedSignals: MutableMap<String, List<Signal>> = Collections.synchronizedMap(mutableMapOf())

    override fun addSignalToQueue(signal: Signal) {
        // The lock covers both the read and the write, so concurrent adds for one call don't
        // overwrite each other.
        synchronized(queuedSignals) { queuedSignals[signal.callId] = (queuedSignals[signal.callId].orEmpty() + signal) }
    }

    override fun getCallSignals(callId: String): List<Signal> {
        return queuedSignals[callId].orEmpty()
    }

    override fun getAllSignals(): Map<String, List<Signal>> {
        return synchronized(queuedSignals) { queuedSignals.toMap() }
    }

    override fun clearCallSignals(callId: String) {
        queuedSignals.remove(callId)
    }

    override fun clearAll(){
        queuedSignals.clear()
    }
}
