/*
 * Registers a newly announced remote participant and sends it a connect message.
 */
package com.valriria.rtcclient

import com.valriria.extensions.identity
import com.valriria.extensions.isMe
import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.Participant

internal suspend fun CallConnectionClient.sendConnectToParticipant(signalParticipant: Participant) {
    val identity = signalParticipant.identity

    val foundParticipant = participants.findParticipant(identity)
    val isMe = signalParticipant.isMe(call.localParticipant.identity)
    // Self and already-known identities are skipped, so a repeated announcement sends no second
    // message.
    if (foundParticipant == null && !isMe) {
        participants.addParticipant(CallParticipant(identity))
        sendConnectMessage(identity)
    }
}
