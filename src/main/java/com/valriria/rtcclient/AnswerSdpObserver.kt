/*
 * Turns createAnswer callbacks into a result for a coroutine waiting on continuation. On success
 * the answer becomes the local description and is handed to the caller. On failure the caller is
 * cancelled.
 */
package com.valriria.rtcclient

import com.valriria.extensions.resumeIfActive
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.rtclisteners.RTCSdpObserver
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class AnswerSdpObserver(
    private val participant: CallParticipant,
    private val rtcClient: RTCClient,
    private val peerConnection: PeerConnection,
    private val continuation: CancellableContinuation<SessionDescription>
) : RTCSdpObserver() {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        CallLog.d("RTCClient", "setLocalDescription for participant: $participant, callId: ${rtcClient.call.id}")
        // The set runs asynchronously and its failure is reported only by AnswerLocalSdpObserver's
        // log, so the caller is resumed without waiting for it.
        peerConnection.setLocalDescription(
            AnswerLocalSdpObserver(
                participant = participant,
                rtcClient = rtcClient
            ),
            sessionDescription
        )
        continuation.resumeIfActive(sessionDescription)
    }

    override fun onCreateFailure(error: String) {
        CallLog.d(
            "RTCClient",
            "createAnswer failed for participant: $participant, error: $error, callId: ${rtcClient.call.id}"
        )
        // Cancelling ends the wait with the WebRTC error text as the cause instead of a
        // SessionDescription.
        continuation.cancel(Exception(error))
    }
}
