/*
 * Tests that a call moves from peer-to-peer to SFU media flow, stays peer-to-peer when the server
 * refuses the switch, joins an SFU call already in progress, and catches up through the server's
 * sync after a reconnect. Each test sets up remote peers and a call, lets pending work run with
 * settle(), then checks four things: the call object, the server's call record, the signals each
 * peer received and the strings recorded by listener. Steps placed between me.disconnect() and
 * me.reconnect() show what the call does only once the link is back.
 */
package com.valriria

import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.PeerConnection.PeerConnectionState

class SfuAndSyncTest : SdkTest() {
    /**
     * This is read through requireInstance on every access rather than captured once, so it always
     * follows the CallClient instance that exists while the test runs.
     */
    private val client get() = CallClient.requireInstance()

    @Test
    fun switchToSfuAskedBeforeTheSessionConnectsThroughTheMediaServer() {
        val bob = peer("bob").apply { send(SignalEvent.JOIN) }
        me.disconnect()
        val call = newCall()
        client.join(call)
        settle()
        var result: Result<Boolean>? = null
        // The switch is asked between me.disconnect() and me.reconnect(). The result is read only
        // after the reconnect has settled, so by then it must hold the outcome; hence the non-null
        // assertion.
        call.switchToSfu { result = it }
        settle()
        me.reconnect()
        settle()
        assertEquals(true, result!!.getOrThrow())
        assertEquals(MediaFlow.SFU, call.mediaFlow)
        // The flow is checked on three sides: the local call, the server's record, and the
        // SWITCH_MEDIA_FLOW signal bob received, of which there must be exactly one.
        assertEquals(MediaFlow.SFU, server.calls.getValue(callId).mediaFlow)
        assertEquals(MediaFlow.SFU, bob.received.single { it.event == SignalEvent.SWITCH_MEDIA_FLOW }.mediaFlow)
        assertTrue("flow SFU" in listener.events)
        // The connection to the SFU is looked up under an identity made from the call id rather
        // than from a participant's id.
        val sfu = call.callConnectionClient!!.getParticipantPeerConnectionState(ParticipantIdentity(callId))
        assertEquals(PeerConnectionState.CONNECTED, sfu)
        assertTrue(SignalEvent.MEDIA_CONNECTED in bob.events())
        // Bob publishes too: this side connects for his media, which arrives through the SFU.
        bob.offer(to = callId, toClientId = "")
        bob.send(SignalEvent.MEDIA_CONNECTED)
        settle()
        val participant = call.getRemoteParticipants().single()
        assertEquals(ParticipantConnectionState.Connected, participant.connectionState)
        assertEquals(bob.audio.id(), participant.audioTracks.single().audioTrack!!.id())
    }

    @Test
    fun aRefusedSwitchStaysP2PAndCallsBackWithAFailure() {
        // The flag is restored in finally, so the refusal does not outlast this test when an
        // assertion throws.
        server.sfuEnabled = false
        try {
            val call = joinedCall(peer("bob"))
            var result: Result<Boolean>? = null
            call.switchToSfu { result = it }
            settle()
            assertTrue(result!!.isFailure)
            assertEquals(MediaFlow.P2P, call.mediaFlow)
            assertTrue(listener.events.none { it.startsWith("flow") })
        } finally {
            server.sfuEnabled = true
        }
    }

    @Test
    fun joiningAnSfuCallConnectsToTheParticipantsAlreadyThere() {
        // Bob is already in an SFU call and has offered to the call id before this side's call
        // object exists. Joining must pick that up without any further signal from him.
        val bob = peer("bob").apply { send(SignalEvent.JOIN, Signal(mediaFlow = MediaFlow.SFU)) }
        bob.offer(to = callId, toClientId = "")
        val call = newCall(mediaFlow = MediaFlow.SFU)
        client.join(call)
        settle()
        assertEquals(ParticipantConnectionState.Connected, call.getRemoteParticipants().single().connectionState)
        assertEquals(PeerConnectionState.CONNECTED, call.callConnectionClient!!.getParticipantPeerConnectionState(ParticipantIdentity(callId)))
        assertTrue("audio bob" in listener.events)
    }

    @Test
    fun syncAddsNewParticipantsAndReportsChangedFlags() {
        val bob = peer("bob")
        val call = joinedCall(bob)
        me.disconnect()
        peer("carol").send(SignalEvent.JOIN)
        bob.send(SignalEvent.MUTE)
        bob.send(SignalEvent.SCREEN_SHARE_ON)
        settle()
        // Before the reconnect, carol's join and bob's flag changes have not reached the call, so
        // what changes afterwards can only come from the sync.
        assertEquals(listOf("bob"), call.getRemoteParticipants().map { it.id })
        me.reconnect()
        settle()
        assertEquals(listOf("bob", "carol"), call.getRemoteParticipants().map { it.id })
        assertTrue(listener.events.containsAll(listOf("added [carol]", "bob Mute(muted=true)", "bob ScreenShare(enabled=true)")))
    }

    @Test
    fun syncThatListsTheLocalUserAsLeftEndsTheCall() {
        val call = joinedCall(peer("bob"))
        me.disconnect()
        val participants = server.calls.getValue(callId).participants
        // The server's record is edited directly so that the participant with id ME shows Left. No
        // LEAVE signal exists, so only the sync can carry this.
        participants.replaceAll { if (it.id == ME) it.copy(state = ParticipantState.Left) else it }
        me.reconnect()
        settle()
        assertEquals(CallState.Closed(EndCallReason.Left), call.state)
    }

    @Test
    fun syncAfterALostConnectionReconnectsIt() {
        val bob = peer("bob")
        val zoe = peer("zoe")
        val call = joinedCall(bob, zoe)
        bob.send(SignalEvent.CONNECT)
        zoe.send(SignalEvent.CONNECT)
        settle()
        val rtcClient = call.callConnectionClient!!.webrtcConnection!!
        // Both connections are closed from this side's rtc client, and no signal tells the peers.
        // The sync after the reconnect must find them and connect them again.
        rtcClient.closeConnection(CallParticipant(bob.identity))
        rtcClient.closeConnection(CallParticipant(zoe.identity))
        assertEquals(ParticipantConnectionState.Disconnected, call.getRemoteParticipants().first().connectionState)
        me.disconnect()
        me.reconnect()
        settle()
        // Of each pair one side offers: this side to zoe, bob after this side's CONNECT.
        assertEquals(listOf(SignalEvent.OFFER, SignalEvent.CONNECT), bob.events().filter { it == SignalEvent.CONNECT || it == SignalEvent.OFFER })
        assertEquals(listOf(SignalEvent.OFFER, SignalEvent.OFFER), zoe.events().filter { it == SignalEvent.CONNECT || it == SignalEvent.OFFER })
        call.getRemoteParticipants().forEach { assertEquals(ParticipantConnectionState.Connected, it.connectionState) }
    }
}
