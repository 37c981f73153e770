/*
 * Wraps a ParticipantIdentity so that participants compare and hash by identity alone, with id and
 * clientId read through from it.
 */
package com.valriria.rtcclient.model

import com.valriria.rtcclient.ParticipantIdentity
import java.util.Objects

data class CallParticipant(
    val identity: ParticipantIdentity
) {
    val id: String get() = identity.id
    val clientId: String get() = identity.clientId

    override fun equals(other: Any?): Boolean {
        return other is CallParticipant && other.identity == identity
    }

    override fun hashCode(): Int {
        return Objects.hash(identity)
    }

    /**
     * Prints only id and clientId, not the whole identity.
     */
    override fun toString(): String {
        return "Participant(id=$id, clientId=$clientId)"
    }
}
