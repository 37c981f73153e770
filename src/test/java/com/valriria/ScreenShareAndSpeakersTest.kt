/*
 * Covers screen sharing on a video call, where the shared screen temporarily takes the camera
 * track's place, and active-speaker tracking driven by the audio levels that remote peers report.
 */
package com.valriria

import android.content.Intent
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenShareAndSpeakersTest : SdkTest() {
    @Test
    fun screenShareStartsAndStopsAndTheCameraComesBack() {
        val bob = peer("bob")
        val call = joinedCall(bob, videoCall = true)
        val camera = call.localParticipant.videoTracks.single()
        call.startScreenShare(Intent())
        settle()
        assertTrue(call.localParticipant.screenSharing)
        // The screen track replaces the camera one rather than joining it, and its id starts with
        // screen:.
        assertTrue(call.localParticipant.videoTracks.single().videoTrack!!.id().startsWith("screen:"))
        call.stopScreenShare()
        settle()
        // A second stop must change nothing: the same camera instance is back and Bob sees one
        // SCREEN_SHARE_OFF.
        call.stopScreenShare()
        settle()
        assertEquals(listOf(camera), call.localParticipant.videoTracks)
        assertFalse(call.localParticipant.screenSharing)
        // drop(1) skips the first signal Bob got from this side, from before the share began.
        assertEquals(listOf(SignalEvent.SCREEN_SHARE_ON, SignalEvent.VIDEO_OFF, SignalEvent.SCREEN_SHARE_OFF), bob.events().drop(1))
        assertEquals(listOf("$ME ScreenShare(enabled=true)", "$ME ScreenShare(enabled=false)"), listener.events.filter { "ScreenShare" in it })
    }

    @Test
    fun activeSpeakersFollowTheAudioLevels() {
        val peers = listOf(peer("bob"), peer("carol"), peer("dave"))
        val call = joinedCall(*peers.toTypedArray())
        peers.forEach { it.send(SignalEvent.CONNECT) }
        settle()
        peers[0].audio.level = 0.3
        peers[1].audio.level = 0.6
        settle()
        val (bob, carol, dave) = call.getRemoteParticipants()
        // Speakers are ordered loudest first, 0.6 before 0.3; silent Dave is left out and has
        // level 0.0.
        assertEquals(listOf("carol", "bob"), call.getActiveSpeakers().map { it.participant.id })
        assertTrue(call.isDominantSpeaker(carol) && !call.isDominantSpeaker(bob))
        assertTrue(call.isSpeaking(bob) && !call.isSpeaking(dave))
        assertEquals(0.3, call.getAudioLevel(bob))
        assertEquals(0.0, call.getAudioLevel(dave))
        assertTrue(listener.events.containsAll(listOf("speakers [carol, bob]", "dominant carol")))
        // Disabling Carol's track drops her, and the dominant speaker moves to Bob.
        peers[1].audio.setEnabled(false)
        settle()
        assertEquals(listOf("bob"), call.getActiveSpeakers().map { it.participant.id })
        assertEquals("dominant bob", listener.events.last { it.startsWith("dominant") })
    }
}
