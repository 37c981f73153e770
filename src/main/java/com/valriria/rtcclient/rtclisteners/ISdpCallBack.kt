/*
 * Receives a created session description, as a string, for one participant.
 */
package com.valriria.rtcclient.rtclisteners

import com.valriria.rtcclient.model.CallParticipant

interface ISdpCallBack {
    fun onSdpCreated(participant: CallParticipant, sessionDescription: String)
}
