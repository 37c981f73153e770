/*
 * Identifies participants by id plus client id, so one user on two clients counts as two. Also
 * converts server participants into call participants.
 */
package com.valriria.extensions

import com.valriria.call.data.Participant
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.Participant as SCTParticipant

val Participant.identity get() = ParticipantIdentity(id, clientId)

fun Participant.isMe(identity: ParticipantIdentity) = this.identity == identity

val SCTParticipant.identity get() = ParticipantIdentity(id, clientId)

fun SCTParticipant.isMe(identity: ParticipantIdentity) = this.identity == identity

/**
 * Connection state, previous state, reason and tracks all take their defaults.
 */
fun SCTParticipant.toCallParticipant() = Participant(
    id = id,
    clientId = clientId,
    muted = muted,
    onHold = onHold,
    videoEnabled = videoEnabled,
    screenSharing = screenSharing,
    state = state,
)
