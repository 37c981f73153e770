package com.valriria

import com.valriria.call.managers.SignalQueueManager
import com.valriria.call.managers.SignalQueueManagerImpl
import com.valriria.logger.CallLog
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.Signal
import signalserver.SignalServer

/**
 * Signals to and from the server. It keeps, per call id, the signals of calls not made yet.
 */
class CallTransport internal constructor(
    private val connection: SignalServer.Connection,
) : SignalQueueManager by SignalQueueManagerImpl() {

    /**
     * Sends on the named queue; the callback, if any, gets the server's answer.
     */
    fun sendSignal(signal: Signal, queue: String, callback: ((Result<Signal>) -> Unit)?) {
        CallLog.d("CallTransport", "send ${signal.event} of ${signal.callId} on $queue")
        connection.send(signal, callback)
    }

    fun getCallData(callId: String, callback: (Result<CallData>) -> Unit) = connection.getCallData(callId, callback)
}
