/*
 * Keeps one map of tracked participants and one of their latest audio levels. The coroutine
 * launched by start reads the connection client's stats every 500 ms. It writes levels only for
 * tracked participants, then publishes those at or above 0.05, loudest first. dominantSpeaker and
 * the query methods read that published list. stop ends the polling and empties the levels and the
 * list, but keeps the participants.
 */
package com.valriria.call.managers

import com.valriria.call.Call
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.Participant
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.extensions.identity
import com.valriria.rtcclient.ParticipantIdentity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Follows the audio levels of the participants that have an audio track, read from the
 * connections' stats, and keeps who is speaking (loudest first) and the dominant speaker.
 */
class ActiveSpeakerManager(private val call: Call) {
    /**
     * Keyed by identity, which is id plus client id, so two clients of one user are tracked
     * separately.
     */
    private val participants = ConcurrentHashMap<ParticipantIdentity, Participant>()
    private val levels = ConcurrentHashMap<ParticipantIdentity, Double>()
    private val _activeSpeakers = MutableStateFlow<List<ActiveSpeakerInfo>>(emptyList())
    /**
     * The polling coroutine. start cancels any earlier one, so only one loop runs at a time.
     */
    private var job: Job? = null

    val activeSpeakers: StateFlow<List<ActiveSpeakerInfo>> = _activeSpeakers

    /**
     * Emits the first entry of the list, or null when it is empty. ActiveSpeakerInfo equality
     * includes audioLevel, so the same speaker at a new level emits again.
     */
    val dominantSpeaker = activeSpeakers.map { it.firstOrNull() }.distinctUntilChanged()

    fun start() {
        job?.cancel()
        // The scope made here is not kept anywhere; cancelling the job is what ends the loop.
        job = CoroutineScope(CoroutineContextProvider.default).launch {
            while (isActive) {
                updateLevels()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Clearing here means a later start begins with no levels from before.
        levels.clear()
        _activeSpeakers.value = emptyList()
    }

    fun addParticipant(participant: Participant) {
        participants[participant.identity] = participant
    }

    /**
     * Removes the level as well, so the participant drops out of the next published list.
     */
    fun removeParticipant(participant: Participant) {
        participants.remove(participant.identity)
        levels.remove(participant.identity)
    }

    /**
     * Replaces an entry only if it was already added. An unknown identity is ignored.
     */
    fun updateParticipant(participant: Participant) {
        participants.computeIfPresent(participant.identity) { _, _ -> participant }
    }

    fun getAudioLevel(participant: Participant): Double? = levels[participant.identity]

    fun isSpeaking(participant: Participant) = activeSpeakers.value.any { it.participant.identity == participant.identity }

    fun isDominantSpeaker(participant: Participant) =
        activeSpeakers.value.firstOrNull()?.participant?.identity == participant.identity

    private suspend fun updateLevels() {
        // With no connection client, nothing is updated and the last published list stays as it
        // was.
        val stats = call.callConnectionClient?.getStats() ?: return
        stats.forEach { (identity, report) ->
            if (!participants.containsKey(identity)) return@forEach
            // Takes the highest audioLevel among inbound audio RTP entries, or 0.0 when there are
            // none or the value is not a Double. For example, entries of 0.02 and 0.3 give 0.3. A
            // participant missing from this poll's stats keeps its level from the previous poll.
            levels[identity] = report.statsMap.values
                .filter { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
                .maxOfOrNull { it.members["audioLevel"] as? Double ?: 0.0 } ?: 0.0
        }
        // Skips any level whose participant is no longer tracked. For example, levels A 0.3, B
        // 0.01 and C 0.1 publish [A, C].
        _activeSpeakers.value = levels.mapNotNull { (identity, level) ->
            participants[identity]?.takeIf { level >= SPEAKING_LEVEL }?.let { ActiveSpeakerInfo(it, level) }
        }.sortedByDescending { it.audioLevel }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 500L
        const val SPEAKING_LEVEL = 0.05
    }
}
