package com.valriria.extensions

import com.valriria.rtcclient.ParticipantIdentity
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection.PeerConnectionState

/**
 * A missing, lost or closed connection is made anew on sync.
 */
fun PeerConnectionState?.shouldRecreateOnSync() = when (this) {
    null, PeerConnectionState.DISCONNECTED, PeerConnectionState.FAILED, PeerConnectionState.CLOSED -> true
    else -> false
}

/**
 * Of two participants exactly one recovers the connection between them: the one whose identity
 * sorts first.
 */
fun shouldRecoverConnectionByMe(identity: ParticipantIdentity, myIdentity: ParticipantIdentity) =
    compareValuesBy(myIdentity, identity, { it.id }, { it.clientId }) < 0

fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    if (isActive) resume(value)
}
