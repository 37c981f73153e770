/*
 * Builds the sender and recipient identities from a signal's id and client id fields.
 */
package com.valriria.extensions

import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.Signal

fun Signal.fromIdentity() = ParticipantIdentity(from, fromClientId)

fun Signal.toIdentity() = ParticipantIdentity(to, toClientId)
