/*
 * Pairs a call participant with the WebRTC stats report gathered for it.
 */
package com.valriria.rtcclient.model

import com.valriria.call.data.Participant
import org.webrtc.RTCStatsReport

data class ParticipantStatsReport(val participant: Participant, val report: RTCStatsReport)
