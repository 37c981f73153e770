// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; stats are computed from what a PeerConnection holds.
package org.webrtc

class RTCStats(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>) {
    override fun toString(): String = "{ timestampUs: $timestampUs, type: $type, id: $id, members: $members }"
}

class RTCStatsReport(val timestampUs: Long, val statsMap: Map<String, RTCStats>) {
    override fun toString(): String = "{ timestampUs: $timestampUs, stats: ${statsMap.values} }"
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
