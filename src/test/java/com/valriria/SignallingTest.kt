/*
 * Tests the call signalling: what a join needs from the server's answer, signals that wait until a
 * call object exists, and events asked before the session that go out after it. It also covers
 * leaving, ringing, invites, local and remote flag changes, and how a closed call treats later
 * signals. Each test drives peers and the call, lets work run with settle(), then compares the
 * peers' received events, call and participant states and the listener's event strings. Several
 * assertions filter listener.events by prefix so that only the strings of interest are compared,
 * in order.
 */
package com.valriria

import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.ParticipantConnectionState
import com.sceyt.chat.models.signal.Participant as SCTParticipant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignallingTest : SdkTest() {
    private val client get() = CallClient.requireInstance()

    @Test
    fun joinConnectsWithTheAckParticipantsAndTellsListeners() {
        val bob = peer("bob")
        val call = joinedCall(bob)
        assertEquals(CallState.Connected, call.state)
        // createdBy and the participant lists come from the join; getParticipants puts the remote
        // participants ahead of the local one.
        assertEquals("bob", call.createdBy)
        assertEquals(listOf("bob"), call.getRemoteParticipants().map { it.id })
        assertEquals(listOf("bob", ME), call.getParticipants().map { it.id })
        assertEquals(ParticipantState.Joined, call.localParticipant.state)
        // The filter keeps the state and joined strings in order: Connecting must come before
        // Connected, and bob's join is reported after both.
        assertEquals(listOf("state Connecting", "state Connected", "joined bob"), listener.events.filter { it.startsWith("state") || it.startsWith("joined") })
        // Joining sends bob nothing but JOIN.
        assertEquals(listOf(SignalEvent.JOIN), bob.events())
    }

    @Test
    fun signalsQueuedBeforeTheCallIsMadeReachItInOrderWhenMade() {
        val bob = peer("bob").apply { send(SignalEvent.JOIN) }
        val carol = peer("carol")
        bob.send(SignalEvent.INVITE, Signal(participants = listOf(SCTParticipant(ME), SCTParticipant("carol"))))
        carol.send(SignalEvent.RINGING)
        carol.send(SignalEvent.MUTE)
        carol.send(SignalEvent.UNMUTE)
        carol.send(SignalEvent.HOLD)
        // These signals are held by client.transport under the call id while no call object
        // exists. Creating the call takes them all, leaving the queue empty even before any
        // settle.
        assertEquals(5, client.transport.getCallSignals(callId).size)
        val call = newCall()
        assertTrue(client.transport.getCallSignals(callId).isEmpty())
        settle()
        // Carol's state folds in all her queued signals in order: Ringing, muted then unmuted, and
        // on hold.
        with(call.getRemoteParticipants().single { it.id == "carol" }) { assertTrue(state == ParticipantState.Ringing && !muted && onHold) }
        // Each queued signal is reported once, in the order it was sent.
        assertEquals(listOf("carol Ringing", "carol Mute(muted=true)", "carol Mute(muted=false)", "carol Hold(hold=true)"), listener.events.filter { it.startsWith("carol ") })
    }

    @Test
    fun joinFailsForAClosedCallAnAckWithoutCreatorAndNoAnswer() {
        // This list collects every join outcome across the parts of this test; the last part reads
        // its own two outcomes with drop(2).
        val results = mutableListOf<Result<*>>()
        // No createdBy in the server's answer: the call closes and the join fails.
        peer("bob").send(SignalEvent.JOIN)
        server.calls.getValue(callId).metadata.clear()
        val call = newCall()
        client.join(call) { results += it }
        settle()
        assertTrue(call.state is CallState.Closed)
        // A closed call cannot join again.
        client.join(call) { results += it }
        settle()
        // Outcomes arrive in join order, and their messages are compared word for word.
        assertEquals(listOf("No createdBy in metadata", "Could not join to call. Call is closed"), results.map { it.exceptionOrNull()?.message })
        // No answer within a minute.
        me.disconnect()
        // A separate id gives this call a fresh start, apart from the call just closed.
        val silent = newCall(id = "silent-$callId")
        client.join(silent) { results += it }
        // A second join while the first connects waits for its outcome.
        client.join(silent) { results += it }
        // At 59 s the join is still waiting: the call stays Connecting, and no outcome has arrived
        // beyond the two earlier failures.
        settle(59_000)
        assertEquals(CallState.Connecting, silent.state)
        assertEquals(2, results.size)
        // Two more seconds, 61 s in all, pass the one-minute limit. The call closes with reason
        // "Not connected." and both waiting joins fail: the first with "Not connected", the second
        // with the message any closed call gives.
        settle(2_000)
        assertEquals(CallState.Closed(EndCallReason.Closed("Not connected.")), silent.state)
        assertEquals(listOf("Not connected", "Could not join to call. Call is closed"), results.drop(2).map { it.exceptionOrNull()?.message })
    }

    @Test
    fun eventsAskedBeforeTheSessionGoOutOnceAfterTheAck() {
        val bob = peer("bob").apply { send(SignalEvent.JOIN) }
        me.disconnect()
        val call = newCall(videoCall = true)
        client.join(call)
        settle()
        // mute(true) is settled before mute(false), yet no MUTE reaches bob; only the latest mute
        // state goes out once the session exists.
        call.mute(true)
        settle()
        call.mute(false)
        call.hold(true)
        call.setVideoEnabled(false)
        call.invite("carol")
        // bob is already in the call, so only dave is invited here.
        call.addParticipants(listOf("dave", "bob"))
        settle()
        assertTrue(bob.events().isEmpty())
        me.reconnect()
        settle()
        assertEquals(CallState.Connected, call.state)
        // After JOIN the three flag events come in any order, hence the set.
        assertEquals(setOf(SignalEvent.UNMUTE, SignalEvent.HOLD, SignalEvent.VIDEO_OFF), bob.events().drop(1).take(3).toSet())
        // Subtraction removes every occurrence of those three events. For example, [JOIN, HOLD,
        // UNMUTE, VIDEO_OFF, INVITE, INVITE] becomes [JOIN, INVITE, INVITE]. So apart from them,
        // only JOIN and two INVITEs were sent, and no MUTE.
        assertEquals(listOf(SignalEvent.JOIN, SignalEvent.INVITE, SignalEvent.INVITE), bob.events() - setOf(SignalEvent.UNMUTE, SignalEvent.HOLD, SignalEvent.VIDEO_OFF))
        assertEquals(setOf("carol", "dave"), bob.received.filter { it.event == SignalEvent.INVITE }.flatMap { it.participants }.map { it.id }.toSet())
        assertEquals(listOf("bob", "carol", "dave"), call.getRemoteParticipants().map { it.id }.sorted())
    }

    @Test
    fun leaveDuringAJoinCancelsItAndAfterAJoinSendsLeave() {
        me.disconnect()
        val joining = newCall(id = "joining-$callId")
        client.join(joining)
        settle()
        // No settle runs before the check, so leaving a join that has not connected closes the
        // call at once, with the default Closed reason.
        client.leave(joining)
        assertEquals(CallState.Closed(EndCallReason.Closed()), joining.state)
        // The link is restored so that the second part can join normally.
        me.reconnect()

        val bob = peer("bob")
        val call = joinedCall(bob)
        client.leave(call)
        settle()
        // A completed join ends as Left, unlike the cancelled one above.
        assertEquals(CallState.Closed(EndCallReason.Left), call.state)
        assertEquals(SignalEvent.LEAVE, bob.events().last())
        assertEquals(ParticipantState.Left, call.localParticipant.state)
        assertTrue("$ME Left" in listener.events)
        // After leaving, the local participant's connection state goes back to Idle, and the
        // server's record also shows Left.
        assertEquals(ParticipantConnectionState.Idle, call.localParticipant.connectionState)
        assertEquals(ParticipantState.Left, server.calls.getValue(callId).participants.first { it.id == ME }.state)
    }

    @Test
    fun ringingGoesOutOnceAndTheCallEndsWhenTheCallerHangsUpOrNobodyAnswers() {
        // There is one run per ending. mapOf keeps insertion order, so ends lists the CLOSE result
        // first and the NO_ANSWER result second.
        val ends = mapOf(
            SignalEvent.CLOSE to Signal(metadata = mapOf("reason" to "caller hung up")),
            SignalEvent.NO_ANSWER to Signal(participants = listOf(SCTParticipant(ME))),
        ).map { (event, end) ->
            val bob = RemotePeer("bob", "$event-$callId").apply { send(SignalEvent.JOIN) }
            bob.send(SignalEvent.INVITE, Signal(participants = listOf(SCTParticipant(ME))))
            val call = newCall(id = "$event-$callId")
            call.sendRinging()
            settle()
            // A second sendRinging, after the first has settled, must send nothing more.
            call.sendRinging()
            settle()
            assertEquals(listOf(SignalEvent.RINGING), bob.events())
            assertEquals(ParticipantState.Ringing, call.localParticipant.state)
            // CLOSE carries its reason in metadata under "reason", which becomes the Closed
            // reason. NO_ANSWER lists ME among its participants.
            bob.send(event, end)
            settle()
            call.state
        }
        assertEquals(listOf(CallState.Closed(EndCallReason.Closed("caller hung up")), CallState.Closed(EndCallReason.NoAnswer)), ends)
        // CLOSE closes the call with no "$ME" event, while NO_ANSWER first reports "$ME NoAnswer"
        // and then the state.
        assertEquals(listOf("$ME Ringing", "state Closed(reason=Closed(reason=caller hung up))", "$ME Ringing", "$ME NoAnswer", "state Closed(reason=NoAnswer)"),
            listener.events.filter { it.startsWith("state") || it.startsWith("$ME ") })
    }

    @Test
    fun inviteAndAddParticipantsAskOnlyForNewIds() {
        val bob = peer("bob")
        val carol = peer("carol")
        val call = joinedCall(bob)
        call.invite("carol")
        settle()
        call.addParticipants(listOf("bob", "dave"))
        settle()
        val invites = bob.received.filter { it.event == SignalEvent.INVITE }.map { s -> s.participants.map { it.id } }
        // Each INVITE lists only ids that are new to the call: bob is left out of the second one.
        assertEquals(listOf(listOf("carol"), listOf("dave")), invites)
        assertEquals(SignalEvent.INVITE, carol.received.first().event)
        // Carol's first received signal is the invite, addressed to her by id.
        assertEquals("carol", carol.received.first().to)
        assertTrue(listener.events.containsAll(listOf("invited [carol]", "added [dave]")))
        assertEquals(listOf("bob", "carol", "dave"), call.getRemoteParticipants().map { it.id })
    }

    @Test
    fun muteHoldAndVideoChangeTheLocalParticipantAndTellTheOthers() {
        val bob = peer("bob")
        val call = joinedCall(bob, videoCall = true)
        call.mute(true)
        call.hold(true)
        call.setVideoEnabled(false)
        settle()
        with(call.localParticipant) {
            assertTrue(muted && onHold && !videoEnabled)
            // Muting and turning video off also disable the local tracks, not only the flags.
            assertTrue(!audioTracks.single().audioTrack!!.enabled() && !videoTracks.single().videoTrack!!.enabled())
        }
        // drop(1) skips JOIN, and the set leaves the order of the three events open.
        assertEquals(setOf(SignalEvent.MUTE, SignalEvent.HOLD, SignalEvent.VIDEO_OFF), bob.events().drop(1).toSet())
        // The video event string embeds the local video track's own text.
        assertTrue(listener.events.containsAll(listOf("$ME Mute(muted=true)", "$ME Hold(hold=true)", "$ME Video(enabled=false, videoTrack=${call.localParticipant.videoTracks.single()})")))
    }

    @Test
    fun incomingSignalsChangeParticipantsAndTheCall() {
        val bob = peer("bob")
        val call = joinedCall(bob)
        val carol = peer("carol").apply { send(SignalEvent.JOIN) }
        bob.send(SignalEvent.MUTE)
        bob.send(SignalEvent.HOLD)
        bob.send(SignalEvent.VIDEO_ON)
        bob.send(SignalEvent.SCREEN_SHARE_ON)
        carol.send(SignalEvent.RINGING)
        settle()
        with(call.getRemoteParticipants().first { it.id == "bob" }) { assertTrue(muted && onHold && videoEnabled && screenSharing) }
        assertEquals(listOf("bob", "carol"), call.getRemoteParticipants().map { it.id })
        bob.send(SignalEvent.UNMUTE)
        bob.send(SignalEvent.LEAVE)
        bob.send(SignalEvent.INVITE, Signal(participants = listOf(SCTParticipant("erin"))))
        // dave was never in the call. His DECLINE adds him first ("added dave") and carries its
        // reason from metadata.
        peer("dave").send(SignalEvent.DECLINE, Signal(metadata = mapOf("reason" to "busy")))
        settle()
        val byId = call.getRemoteParticipants().associateBy { it.id }
        // A participant who left stays in the list with state Left, and the UNMUTE sent before the
        // LEAVE still applies.
        assertEquals(ParticipantState.Left, byId.getValue("bob").state)
        assertEquals(false, byId.getValue("bob").muted)
        assertEquals("busy", byId.getValue("dave").reason)
        assertEquals(ParticipantState.Declined, byId.getValue("dave").state)
        // An INVITE from a remote participant adds the invited ids to the call as well.
        assertTrue(byId.containsKey("erin"))
        assertTrue(listener.events.containsAll(listOf("bob Mute(muted=true)", "bob Hold(hold=true)", "bob Video(enabled=true, videoTrack=null)",
            "bob ScreenShare(enabled=true)", "joined carol", "bob Mute(muted=false)", "bob Left", "added dave", "dave Declined", "invited [erin]")))
        // With carol gone too, CLOSE tells no participant state change; the first reason stays, and later signals change nothing.
        carol.send(SignalEvent.LEAVE)
        settle()
        val before = listener.events.size
        carol.send(SignalEvent.CLOSE)
        settle()
        // That CLOSE carried no reason, so the state holds Closed with a null reason.
        assertEquals(listOf("state Closed(reason=Closed(reason=null))"), listener.events.drop(before))
        carol.send(SignalEvent.NO_ANSWER, Signal(participants = listOf(SCTParticipant(ME))))
        carol.send(SignalEvent.MUTE)
        settle()
        assertEquals(CallState.Closed(EndCallReason.Closed()), call.state)
        assertEquals(false, call.getRemoteParticipants().first { it.id == "carol" }.muted)
    }
}
