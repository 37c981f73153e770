// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; capturers only report starting and stopping.
package org.webrtc

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()
}
