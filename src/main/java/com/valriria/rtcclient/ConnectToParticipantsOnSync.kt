/*
 * Re-establishes media links with signalled participants after a sync, one participant at a time
 * through the private overload. In P2P, a peer whose local connection state calls for recreation
 * gets either an offer or a connect message. In other flows, a connect message goes out when the
 * media flow changed, or when the peer reports Connected but the local connection needs
 * recreating.
 */
package com.valriria.rtcclient

import com.valriria.extensions.identity
import com.valriria.extensions.shouldRecreateOnSync
import com.valriria.extensions.shouldRecoverConnectionByMe
import com.sceyt.chat.models.signal.MediaConnectionState
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant

private suspend fun CallConnectionClient.connectToParticipantsOnSync(signalParticipant: Participant, mediaFlowChanged: Boolean) {
    val identity = signalParticipant.identity
    // This is null when no webrtcConnection exists, and the nullable value is still passed to
    // shouldRecreateOnSync below.
    val connectionState = webrtcConnection?.getParticipantPeerConnectionState(identity)
    if (mediaFlow == MediaFlow.P2P) {
        // If we have lost connection in p2p
        if (connectionState.shouldRecreateOnSync()) {
            // Which side offers is decided by shouldRecoverConnectionByMe from both identities;
            // otherwise this side sends a connect message instead.
            if (shouldRecoverConnectionByMe(identity, call.localParticipant.identity))
                sendP2POffer(identity)
            else
                sendConnectMessage(identity)
        }
    } else if (mediaFlowChanged || (signalParticipant.mediaConnectionState == MediaConnectionState.Connected
                    && connectionState.shouldRecreateOnSync())) {
        sendConnectMessage(identity)
    }
}

/**
 * The participants are processed in list order, each awaited before the next.
 */
internal suspend fun CallConnectionClient.connectToParticipantsOnSync(signalParticipants: List<Participant>, mediaFlowChanged: Boolean) =
    signalParticipants.forEach { connectToParticipantsOnSync(it, mediaFlowChanged) }
