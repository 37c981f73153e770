// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; screen capture is a device, so this captures nothing.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) {
    private var capturerObserver: CapturerObserver? = null
    private var started = false

    fun initialize(context: Context, capturerObserver: CapturerObserver) {
        this.capturerObserver = capturerObserver
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        val observer = checkNotNull(capturerObserver) { "ScreenCapturerAndroid: initialize() was not called" }
        started = true
        observer.onCapturerStarted(true)
    }

    /** Stops a started capture: tells the observer, then the media projection callback. No-op if not started. */
    fun stopCapture() {
        if (!started) return
        started = false
        capturerObserver?.onCapturerStopped()
        mediaProjectionCallback.onStop()
    }

    fun dispose() {
        stopCapture()
        capturerObserver = null
    }
}
