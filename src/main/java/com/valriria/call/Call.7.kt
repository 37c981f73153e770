package com.valriria.call

import android.content.Intent
import android.util.Size
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.extensions.getIdentity
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.model.ParticipantStatsReport
import com.sceyt.chat.models.signal.MediaFlow
import kotlinx.coroutines.launch
import org.webrtc.RTCStatsReport
import java.util.Collections

public class Call(
    public val id: String,
    private var _state: CallState,
    private var _sessionId: String,
    private var _createdBy: String,
    private var _metadata: Map<String, String>?,
    private var _mediaFlow: MediaFlow,
    private var _localParticipant: Participant,
) {

    private val participants = Collections.synchronizedList(mutableListOf<Participant>())

    private var callConnectionClient: CallConnectionClient? = null

    /**
     * Screen sharing properties
     */
    private var screenShareMediaManager: ScreenShareMediaManager? = null

    /**
     * Switches the call's media flow to SFU.
     */
    public fun switchToSfu(callBack: (Result<Boolean>) -> Unit = {}) {
        // The result reaches callBack from the coroutine, after this method has returned.
        scope.launch {
            switchToSfuImpl(callBack)
        }
    }

    /**
     * Add participants to the call during the call process.
     *
     * @param ids - The identifiers for the participants. Each is a unique id that identifies a Chat User.
     */
    public fun addParticipants(ids: List<String>) {
        scope.launch {
            // synchronizedList only locks single calls, so the list must be locked by hand while
            // map iterates it. The set difference also drops duplicates: ids [a, b, b] with
            // participants [a] gives [b].
            val notInChatParticipants = synchronized(participants) {
                ids.toSet().minus(participants.map { it.id }.toSet()).toList()
            }
            // When every id is already in the call, or ids is empty, no add request is made.
            if (notInChatParticipants.isEmpty()) {
                return@launch
            }
            addParticipantsImpl(notInChatParticipants)
        }
    }

    /**
     * Start sharing the current screen to the call.
     */
    public fun startScreenShare(
        mediaProjectionResultIntent: Intent,
        resolution: Size = Size(540, 960),
        fps: Int = 20,
    ) {
        // Each start builds a new manager and replaces the stored reference, so stop acts only on
        // the latest one.
        screenShareMediaManager = initScreenShareMediaManager()
        screenShareMediaManager?.startScreenShare(
            mediaProjectionResultIntent = mediaProjectionResultIntent,
            resolution = resolution,
            fps = fps
        )
    }

    /**
     * Stop sharing the current screen to the call.
     */
    public fun stopScreenShare() {
        // This does nothing if startScreenShare was never called.
        screenShareMediaManager?.stopScreenShare()
    }

    /**
     * Returns the WebRTC statistics for a given participant.
     *
     * @param participant The participant for whom statistics are being requested.
     * @param callBack The callback to receive the statistics result.
     */
    public fun getParticipantStats(
        participant: Participant,
        callBack: (Result<RTCStatsReport>) -> Unit,
    ) {
        scope.launch {
            // With no connection client, the callback gets a failure instead of never being
            // called.
            val result = callConnectionClient?.getParticipantStats(participant.id, participant.clientId)
                ?: Result.failure(Exception("Failed to get participant stats"))

            callBack(result)
        }
    }

    /**
     * Collects the WebRTC statistics of all participants known to this call.
     */
    public fun getStats(callBack: (List<ParticipantStatsReport>) -> Unit) {
        scope.launch {
            // A stats entry whose identity matches no known participant is dropped. With no
            // connection client, the callback gets an empty list, not an error.
            val result = callConnectionClient?.getStats()?.mapNotNull { (identity, report) ->
                val participant = findParticipant(identity.id, identity.clientId)
                if (participant != null) {
                    ParticipantStatsReport(
                        participant = participant,
                        report = report
                    )
                } else null
            } ?: listOf()

            callBack(result)
        }
    }

    /**
     * Returns the list of currently active speakers.
     */
    public fun getActiveSpeakers(): List<ActiveSpeakerInfo> {
        return activeSpeakerManager.activeSpeakers.value
    }

    /**
     * Gets the current audio level for a specific participant.
     */
    public fun getAudioLevel(participant: Participant): Double? {
        return activeSpeakerManager.getAudioLevel(participant)
    }

    /**
     * Checks if a participant is currently speaking.
     */
    public fun isSpeaking(participant: Participant): Boolean {
        return activeSpeakerManager.isSpeaking(participant)
    }

    /**
     * Checks if a participant is the dominant speaker.
     */
    public fun isDominantSpeaker(participant: Participant): Boolean {
        return activeSpeakerManager.isDominantSpeaker(participant)
    }

    override fun toString(): String {
        // Participants and the local participant are left out of this text.
        return super.toString() + "(id='$id', state=$_state, sessionId=$_sessionId," +
                " createdBy=$_createdBy, metadata=$_metadata, mediaFlow=$_mediaFlow)"
    }

    public companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity = _localParticipant.getIdentity()
    }
}
