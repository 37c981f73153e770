/*
 * Starting a share takes a screen-cast video source from RTCClient's factory and feeds it from a
 * ScreenCapturerAndroid built on the projection result intent. A new track wrapped in
 * SCTVideoTrack then goes to the listener. Stopping stops and disposes the capturer and tells the
 * listener. The capturer field is the only state: when it is non-null, a share is running.
 */
package com.valriria.call.managers

import android.app.Application
import android.content.Intent
import android.media.projection.MediaProjection
import android.util.Size
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.rtcclient.RTCClient
import java.util.UUID
import org.webrtc.ScreenCapturerAndroid

/**
 * Captures the screen into a video track for the call.
 */
class ScreenShareMediaManager(
    private val application: Application,
    private val listener: OnScreenShareListener,
) {
    interface OnScreenShareListener {
        fun onScreenShareStarted(track: SCTVideoTrack)
        fun onScreenShareStopped()
    }

    private var capturer: ScreenCapturerAndroid? = null

    fun startScreenShare(mediaProjectionResultIntent: Intent, resolution: Size, fps: Int) {
        // A second start while a share is running is ignored.
        if (capturer != null) return
        val source = RTCClient.factory.createVideoSource(true)
        // When the projection ends from outside, this callback runs the same stop path as a caller
        // would.
        capturer = ScreenCapturerAndroid(mediaProjectionResultIntent, object : MediaProjection.Callback() {
            // The projection ended, by the user or the system.
            override fun onStop() = stopScreenShare()
        }).apply {
            initialize(application, source.capturerObserver)
            startCapture(resolution.width, resolution.height, fps)
        }
        // A random id gives each share its own distinct track id.
        val track = RTCClient.factory.createVideoTrack("screen:${UUID.randomUUID()}", source)
        listener.onScreenShareStarted(SCTVideoTrack(track))
    }

    /** Does nothing when no share is running. */
    fun stopScreenShare() {
        val capturer = capturer ?: return
        // The field is cleared before stopping, so a nested call, such as one from the projection
        // callback, returns early and the listener hears only once.
        this.capturer = null
        capturer.stopCapture()
        capturer.dispose()
        listener.onScreenShareStopped()
    }
}
