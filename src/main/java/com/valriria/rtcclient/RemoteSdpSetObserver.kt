/*
 * Completes a suspended setRemoteDescription call with a Result rather than an exception. After a
 * remote offer is applied, it also turns each audio and video transceiver to send and receive,
 * with the first local track attached. Failures resume the caller with Result.failure.
 */
package com.valriria.rtcclient

import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.resumeIfActive
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver

class RemoteSdpSetObserver(
    private val scope: CoroutineScope,
    private val peerConnection: PeerConnection,
    private val continuation: CancellableContinuation<Result<Unit>>,
    private val rtcClient: RTCClient,
    private val participant: CallParticipant
) : SdpObserverCallback() {
    override fun onSetSuccess() {
        // If the scope is no longer active, the callback stops here and the continuation is never
        // resumed.
        if (!scope.isActive) return

        // HAVE_REMOTE_OFFER means the applied description was an offer. After a remote answer the
        // state differs and the transceivers are left untouched.
        if (peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            with(rtcClient) {
                peerConnection.transceivers.forEach { transceiver ->
                    when (transceiver.mediaType) {
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO -> {
                            // Only the first local video track is attached. None is attached if
                            // the list is empty or its videoTrack is null. Media types other than
                            // audio and video match no branch and are skipped.
                            transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                            with(localParticipant) {
                                videoTracks.getOrNull(0)?.let { localVideoTrack ->
                                   localVideoTrack.videoTrack?.let { videoTrack -> transceiver.sender.setTrack(videoTrack, false) }
                                }
                            }
                        }
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO -> {
                            transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                            with(localParticipant) {
                                // Passing false to setTrack leaves ownership of the track with the
                                // local participant, so the sender does not dispose it.
                                audioTracks.getOrNull(0)?.let { localAudioTrack ->
                                    localAudioTrack.audioTrack?.let { audioTrack -> transceiver.sender.setTrack(audioTrack, false) }
                                }
                            }
                        }
                    }
                }

            }
        }
        continuation.resumeIfActive(Result.success(Unit))
    }

    override fun onSetFailure(error: String?) {
        CallLog.e(
            "RTCClient",
            "setRemoteDescription failed for participant: $participant, error: $error, callId: ${rtcClient.call.id}"
        )
        // A null error is replaced by a fixed message, so the failure always carries text.
        continuation.resumeIfActive(Result.failure(Exception(error ?: "Failed to set remote description")))
    }
}
