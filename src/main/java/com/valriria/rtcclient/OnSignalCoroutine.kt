/*
 * Routes each incoming signal to a handler by its event; unlisted events are ignored. The CONNECT
 * branch checks the call's media flow, while the JOIN branch checks the flow carried by the
 * signal.
 */
package com.valriria.rtcclient

import com.valriria.extensions.fromIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent

internal suspend fun CallConnectionClient.onSignal(signal: Signal) {
    when (signal.event) {
        SignalEvent.OFFER -> sendAnswer(signal)
        SignalEvent.ANSWER -> addRemoteSdp(signal)
        SignalEvent.CONNECT -> {
            if (call.mediaFlow == MediaFlow.P2P) {
                // In P2P, a connect request from a peer is answered with an offer to that peer.
                sendP2POffer(signal.fromIdentity())
            }
        }
        SignalEvent.MEDIA_CONNECTED -> {
            if (call.mediaFlow == MediaFlow.SFU) {
                // In SFU, a peer's media-connected event is answered with a connect message.
                sendConnectMessage(signal.fromIdentity())
            }
        }

        // Participant joined to call
        SignalEvent.JOIN -> {
            // A JOIN is ignored until this client has a non-blank session id.
            if (sessionId.isBlank()) return
            if (signal.mediaFlow == MediaFlow.P2P) {
                sendP2POffer(signal.fromIdentity())
            }
        }
        SignalEvent.ICE -> addIceCandidate(signal)
        SignalEvent.LEAVE -> {
            receiveLeave(signal)
        }

        // Media flow switched between P2P and SFU
        SignalEvent.SWITCH_MEDIA_FLOW -> {
            handleSwitchCall()
        }
        else -> {}
    }
}
