// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; a video source only records whether a capturer runs.
package org.webrtc

class VideoSource(val isScreencast: Boolean) {
    /** True between a capturer's successful start and its stop. */
    var capturing: Boolean = false

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            capturing = success
        }

        override fun onCapturerStopped() {
            capturing = false
        }
    }
}
