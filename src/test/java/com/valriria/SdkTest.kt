/*
 * Starts the SDK for each test on a test dispatcher with the shared "me" connection to an
 * in-process SignalServer. It gives tests remote participants, RemotePeer, that signal through
 * that server and answer media through their own MediaEndpoint. Tests build calls, advance virtual
 * time with settle, and read what happened from Recorder's event strings and each peer's received
 * signals. The server and the "me" connection live in the companion object and outlast each test,
 * while the call id and dispatcher are new per test.
 */
package com.valriria

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.VideoTrack
import signalserver.MediaEndpoint
import signalserver.SignalServer

/**
 * The SDK started as an app starts it, with "me" on the signalling-server stand-in; other
 * participants are played through the server, their media through [RemotePeer].
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    /**
     * Installed as the SDK's default context, so SDK coroutines such as RTCClient's ICE batch
     * delay run only when settle advances this scheduler.
     */
    val dispatcher = StandardTestDispatcher()
    /**
     * A fresh call id per test keeps signals from earlier tests on the shared server apart.
     */
    val callId = UUID.randomUUID().toString()
    val listener = Recorder()

    @After
    fun reconnect() {
        // me is shared by all tests, so a test that dropped it must not leave the next one
        // offline.
        if (!me.connected) me.reconnect()
    }

    @Before
    fun startSdk() {
        // Set before initialize so anything the SDK builds afterwards picks up the test
        // dispatcher.
        CoroutineContextProvider.default = dispatcher
        CallClient.initialize(RuntimeEnvironment.getApplication(), me)
    }

    /** Runs what is due within [millis] of virtual time, and the main thread. */
    fun settle(millis: Long = 1000) {
        // Three slices of millis / 3 each, e.g. 333 ms for 1000, each followed by the due tasks
        // and the main looper, so work hopping between the dispatcher and the main thread gets
        // three rounds.
        repeat(3) {
            dispatcher.scheduler.advanceTimeBy(millis / 3)
            dispatcher.scheduler.runCurrent()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Local participant me on me-phone with video matching videoCall; the Recorder is attached
     * under the key "test".
     */
    fun newCall(videoCall: Boolean = false, id: String = callId, mediaFlow: MediaFlow = MediaFlow.P2P) = Call(
        participants = emptyList(), _sessionId = "", _mediaFlow = mediaFlow, _metadata = null, _createdBy = "",
        _localParticipant = Participant(ME, ME_CLIENT, videoEnabled = videoCall), id = id, videoCall = videoCall,
    ).apply { setListener("test", listener) }

    /** A call joined, with [peers] joined before this side. */
    fun joinedCall(vararg peers: RemotePeer, videoCall: Boolean = false, options: JoinCallOptions = JoinCallOptions()): Call {
        peers.forEach { it.send(SignalEvent.JOIN) }
        val call = newCall(videoCall)
        CallClient.requireInstance().join(call, options)
        settle()
        return call
    }

    fun peer(id: String) = RemotePeer(id, callId)

    /**
     * Records each callback as a short string, e.g. "audio bob" or "speakers [carol, bob]", for
     * assertions.
     */
    class Recorder : CallEventsListener {
        val events = CopyOnWriteArrayList<String>()
        override fun onCallStateChanged(call: Call, state: CallState) { events += "state $state" }
        override fun onParticipantStateChanged(call: Call, participant: Participant, state: ParticipantState, previousState: ParticipantState) { events += "${participant.id} $state" }
        override fun onParticipantEvent(call: Call, participant: Participant, event: ParticipantEvent) { events += "${participant.id} $event" }
        override fun onParticipantAdded(call: Call, participant: Participant) { events += "added ${participant.id}" }
        override fun onParticipantsAdded(call: Call, participants: List<Participant>) { events += "added ${participants.map { it.id }}" }
        override fun onParticipantsInvited(call: Call, participants: List<Participant>) { events += "invited ${participants.map { it.id }}" }
        override fun onParticipantJoined(call: Call, participant: Participant) { events += "joined ${participant.id}" }
        override fun onMediaFlowChanged(call: Call, mediaFlow: MediaFlow) { events += "flow $mediaFlow" }
        override fun onActiveSpeakersChanged(call: Call, activeSpeakers: List<ActiveSpeakerInfo>) { events += "speakers ${activeSpeakers.map { it.participant.id }}" }
        override fun onDominantSpeakerChanged(call: Call, info: ActiveSpeakerInfo?) { events += "dominant ${info?.participant?.id}" }
        override fun onRemoteAudioTrackAdded(call: Call, participant: Participant, audioTrack: AudioTrack) { events += "audio ${participant.id}" }
        override fun onRemoteVideoTrackAdded(call: Call, participant: Participant, videoTrack: VideoTrack) { events += "video ${participant.id}" }
        override fun onRemoteAudioTrackRemoved(call: Call, participant: Participant, audioTrack: AudioTrack) { events += "audio removed ${participant.id}" }
        override fun onRemoteVideoTrackRemoved(call: Call, participant: Participant, videoTrack: VideoTrack) { events += "video removed ${participant.id}" }
    }

    /** A remote participant: its signals through the server; it answers offers and CONNECT with its tracks. */
    class RemotePeer(val id: String, private val callId: String) {
        /**
         * Client id "$id-phone" matches identity, so signals addressed by identity reach this
         * connection.
         */
        val connection = server.connect(id, "$id-phone")
        val identity = ParticipantIdentity(id, "$id-phone")
        val received = CopyOnWriteArrayList<Signal>()
        val media = MediaEndpoint()
        val audio = media.createAudioTrack("$id:audio:$callId")
        private val tracks = listOf<MediaStreamTrack>(audio, media.createVideoTrack("$id:video:$callId"))

        init {
            // Each signal is recorded first; the leg "from/fromClientId" names a separate
            // MediaEndpoint connection per remote side.
            connection.onSignal = { signal ->
                received += signal
                val leg = "${signal.from}/${signal.fromClientId}"
                val reply = replyTo(signal.from, signal.fromClientId)
                when (signal.event) {
                    // ANSWER and ICE are applied to the sender's leg; any other event is only
                    // recorded.
                    SignalEvent.OFFER -> media.answer(leg, signal.metadata["sdp"]!!, tracks, reply)
                    SignalEvent.CONNECT -> media.offer(leg, tracks, RtpTransceiverDirection.SEND_RECV, reply)
                    SignalEvent.ANSWER -> media.applyAnswer(leg, signal.metadata["sdp"]!!)
                    SignalEvent.ICE -> media.addCandidates(leg, signal.metadata["candidates"]!!)
                    else -> Unit
                }
            }
        }

        /**
         * Replies go to the signal's sender, by its id and client id.
         */
        private fun replyTo(id: String, clientId: String) = { event: SignalEvent, metadata: Map<String, String> ->
            send(event, Signal(to = id, toClientId = clientId, metadata = metadata))
        }

        /** Offers its media to this SDK's user, or with [to] the call id, publishes it to the SFU. */
        fun offer(to: String = ME, toClientId: String = ME_CLIENT) =
            media.offer("$to/$toClientId", tracks, RtpTransceiverDirection.SEND_RECV, replyTo(to, toClientId))

        /**
         * Only the call id and event are stamped on, so callers pass just the target and metadata.
         */
        fun send(event: SignalEvent, signal: Signal = Signal(), answer: ((Result<Signal>) -> Unit)? = null) =
            connection.send(signal.copy(callId = callId, event = event), answer)

        /**
         * Only signals sent by this side, in arrival order.
         */
        fun events() = received.filter { it.from == ME }.map { it.event }
    }

    companion object {
        const val ME = "me"
        const val ME_CLIENT = "me-phone"
        /**
         * Held in the companion, so every test and subclass shares them.
         */
        val server = SignalServer()
        val me = server.connect(ME, ME_CLIENT)
    }
}
