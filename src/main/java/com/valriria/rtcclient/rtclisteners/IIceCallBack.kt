/*
 * Receives a set of ICE candidates that belong to one call participant.
 */
package com.valriria.rtcclient.rtclisteners

import com.valriria.rtcclient.model.CallParticipant
import org.webrtc.IceCandidate

interface IIceCallBack {
    fun onIceCandidates(participant: CallParticipant, candidates: Set<IceCandidate>)
}
