package com.valriria

import android.app.Application
import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.sceyt.chat.models.signal.Signal
import java.util.concurrent.ConcurrentHashMap
import signalserver.SignalServer

/**
 * The SDK's start: one per process, initialised with the Application and the connection to the
 * signalling server. Calls are joined and left through it, and it hands each incoming signal to
 * the call it belongs to, or keeps it in [transport] until that call is made.
 */
class CallClient private constructor(
    val application: Application,
    connection: SignalServer.Connection,
) {
    val transport = CallTransport(connection)

    private val calls = ConcurrentHashMap<String, Call>()

    init {
        connection.onSignal = ::onSignal
        connection.onReconnected = ::syncCalls
    }

    /**
     * Joins the call; it has had its signals since it was made (see [register]).
     */
    fun join(call: Call, options: JoinCallOptions = JoinCallOptions(), callback: (Result<Call>) -> Unit = {}) {
        call.join(options, callback)
    }

    /**
     * A Call made after [initialize] tells of itself here: the signals that waited for its id reach
     * it, in order, and every later one goes to it at once.
     */
    internal fun register(call: Call) = synchronized(calls) {
        calls[call.id] = call
        transport.getCallSignals(call.id).forEach { call.onSignalReceived(it) }
        transport.clearCallSignals(call.id)
    }

    fun leave(call: Call) {
        calls.remove(call.id)
        call.leave()
    }

    private fun onSignal(signal: Signal) = synchronized(calls) {
        val call = calls[signal.callId]
        if (call != null) call.onSignalReceived(signal) else transport.addSignalToQueue(signal)
    }

    // The connection came back: each joined call still open takes the server's data of it.
    private fun syncCalls() = calls.values.filter { it.state == CallState.Connected }.forEach { call ->
        transport.getCallData(call.id) { result -> result.onSuccess { call.updateCallOnSync(it) } }
    }

    companion object {
        @Volatile
        var instance: CallClient? = null
            private set

        fun requireInstance() = instance ?: throw IllegalStateException("CallClient is not initialized")

        @Synchronized
        fun initialize(application: Application, connection: SignalServer.Connection): CallClient =
            instance ?: CallClient(application, connection).also { instance = it }
    }
}
