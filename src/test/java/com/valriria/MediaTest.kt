/*
 * Runs whole calls through the SDK against RemotePeer participants and checks both ends:
 * connection states and remote tracks on this side, and the tracks, signals and candidates the
 * peer actually receives. The cases cover this side offering to a later joiner and answering a
 * peer's offer, relay-only gathering, closing on leave, stats for connected and unconnected
 * participants, and refused or failed descriptions.
 */
package com.valriria

import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.ParticipantConnectionState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.valriria.rtcclient.AnswerSdpObserver
import com.valriria.rtcclient.OfferSdpObserver
import com.valriria.rtcclient.RTCClient
import com.valriria.rtcclient.model.CallParticipant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.RTCStatsReport

class MediaTest : SdkTest() {
    @Test
    fun joinAndOfferFromOthersConnectWithTheirTracks() {
        val call = joinedCall(videoCall = true)
        val bob = peer("bob").apply { send(SignalEvent.JOIN) }
        settle()
        val carol = peer("carol").apply { send(SignalEvent.JOIN) }
        settle()
        // Bob joined after this side, so the first signal he gets from it is the offer; Carol
        // instead offers herself below and gets the answer.
        assertEquals(SignalEvent.OFFER, bob.events()[0])
        carol.offer()
        settle()
        for (peer in listOf(bob, carol)) {
            val participant = call.getRemoteParticipants().first { it.id == peer.id }
            assertEquals(ParticipantConnectionState.Connected, participant.connectionState)
            assertEquals(1, participant.audioTracks.size)
            assertEquals(1, participant.videoTracks.size)
            // Recorder strings such as "audio bob" show the listener saw each remote track added.
            assertTrue(listener.events.containsAll(listOf("audio ${peer.id}", "video ${peer.id}")))
            // What this side sends arrives: its local audio track at the peer.
            assertEquals(call.localParticipant.audioTracks.single().audioTrack!!.id(), peer.media.receivedTracks("$ME/$ME_CLIENT").first().id())
        }
        // Counted, so a repeated MEDIA_CONNECTED to Bob would fail the test.
        assertEquals(1, bob.events().count { it == SignalEvent.MEDIA_CONNECTED })
        assertTrue(SignalEvent.ANSWER in carol.events())
        // Mute and video off reach the peer's media.
        call.mute(true)
        call.setVideoEnabled(false)
        settle()
        assertTrue(bob.media.receivedTracks("$ME/$ME_CLIENT").none { it.enabled() })
    }

    @Test
    fun connectMakesAnOfferThroughTheProxyAndLeaveClosesTheConnection() {
        val bob = peer("bob")
        val call = joinedCall(bob, options = JoinCallOptions(useMediaProxy = true))
        bob.send(SignalEvent.CONNECT)
        settle()
        // Index 1: the offer is the second signal Bob gets from this side, made in reply to his
        // CONNECT.
        assertEquals(SignalEvent.OFFER, bob.events()[1])
        // single demands that this side's candidates came in one ICE signal, as the batching sends
        // them; with the media proxy the candidate text ends in "typ relay".
        assertTrue(bob.received.single { it.event == SignalEvent.ICE && it.from == ME }.metadata["candidates"]!!.endsWith("typ relay"))
        assertEquals(ParticipantConnectionState.Connected, call.getRemoteParticipants().single().connectionState)
        bob.send(SignalEvent.LEAVE)
        settle()
        // After LEAVE Bob stays in the list, but without tracks, Idle, and with no connection left
        // to query.
        val participant = call.getRemoteParticipants().single()
        assertTrue(participant.audioTracks.isEmpty() && participant.videoTracks.isEmpty())
        assertEquals(ParticipantConnectionState.Idle, participant.connectionState)
        assertTrue(listener.events.containsAll(listOf("audio removed bob", "video removed bob")))
        assertEquals(null, call.callConnectionClient!!.getParticipantPeerConnectionState(bob.identity))
    }

    @Test
    fun statsForConnectedParticipantsAndAFailureWithoutConnection() {
        val bob = peer("bob")
        val carol = peer("carol")
        val call = joinedCall(bob, carol)
        bob.send(SignalEvent.CONNECT)
        settle()
        // Sets the level Bob's media reports, which comes back as audioLevel in the inbound audio
        // stats.
        bob.audio.level = 0.4
        var bobStats: Result<RTCStatsReport>? = null
        var carolStats: Result<RTCStatsReport>? = null
        var all: List<Any>? = null
        val participants = call.getRemoteParticipants().associateBy { it.id }
        call.getParticipantStats(participants.getValue("bob")) { bobStats = it }
        call.getParticipantStats(participants.getValue("carol")) { carolStats = it }
        // getStats covers connected participants only, so Carol, never connected, is absent here
        // and a failure above.
        call.getStats { reports -> all = reports.map { it.participant.id } }
        settle()
        val inbound = bobStats!!.getOrThrow().statsMap.values.first { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
        assertEquals(0.4, inbound.members["audioLevel"])
        assertTrue(carolStats!!.isFailure)
        assertEquals(listOf("bob"), all)
    }

    @Test
    fun aRefusedRemoteDescriptionOrAFailedOfferOrAnswerGivesAFailure() {
        val bob = peer("bob")
        val call = joinedCall(bob)
        bob.send(SignalEvent.CONNECT)
        settle()
        // The connection is stable: an answer that no offer waits for is refused.
        val rtcClient = call.callConnectionClient!!.webrtcConnection!!
        val answer = SessionDescription(SessionDescription.Type.ANSWER, "v=0 stand-in")
        // Only the message prefix is checked: the failing step's name comes first.
        val result = runBlocking { rtcClient.setRemoteDescription(CallParticipant(bob.identity), answer) }
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("setRemoteDescription"))
        // A description that cannot be read is not answered.
        bob.send(SignalEvent.OFFER, Signal(to = ME, toClientId = ME_CLIENT, metadata = mapOf("sdp" to "not a description")))
        settle()
        // The one offer or answer counted is the offer made for CONNECT; the unreadable offer got
        // no answer.
        assertEquals(1, bob.events().count { it == SignalEvent.ANSWER || it == SignalEvent.OFFER })
        // A connection that can make no offer or answer ends the wait with its failure.
        val closed = RTCClient.factory.createPeerConnection(PeerConnection.RTCConfiguration(), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = Unit
        })!!.apply { close() }
        val participant = CallParticipant(bob.identity)
        val failures = runBlocking {
            // Guards against an observer that never resumes: the test then fails by timeout rather
            // than hanging.
            withTimeout(1000) {
                listOf(
                    runCatching { suspendCancellableCoroutine { closed.createOffer(OfferSdpObserver(participant, rtcClient, closed, it), MediaConstraints()) } },
                    runCatching { suspendCancellableCoroutine { closed.createAnswer(AnswerSdpObserver(participant, rtcClient, closed, it), MediaConstraints()) } },
                )
            }
        }
        // Each message is the operation name, a colon, then WebRTC's error text.
        assertEquals(listOf("createOffer: PeerConnection is closed", "createAnswer: PeerConnection is closed"), failures.map { it.exceptionOrNull()?.message })
    }
}
