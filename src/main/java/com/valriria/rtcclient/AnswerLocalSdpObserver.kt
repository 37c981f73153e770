/*
 * Observer used when setting a created answer as local description. It overrides only
 * onSetFailure, which logs the error with participant and call id, so no caller learns of the
 * failure.
 */
package com.valriria.rtcclient

import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.rtclisteners.RTCSdpObserver

class AnswerLocalSdpObserver(
    private val participant: CallParticipant,
    private val rtcClient: RTCClient
) : RTCSdpObserver() {
    override fun onSetFailure(error: String) {
        CallLog.d(
            "RTCClient",
            "setLocalDescription failed for participant: $participant, error: $error, callId: ${rtcClient.call.id}"
        )
    }
}
