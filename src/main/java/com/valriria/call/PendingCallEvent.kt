package com.valriria.call

import java.util.concurrent.atomic.AtomicLong

/**
 * An event asked for before the call has a session. The queue gives the media flow switch first,
 * then the participant's own state signals, then invitations; events of one rank in the order
 * they were made.
 */
sealed class PendingCallEvent(
    private val rank: Int,
    val processingStrategy: ProcessingStrategy,
) : Comparable<PendingCallEvent> {
    private val order = counter.incrementAndGet()

    override fun compareTo(other: PendingCallEvent) = compareValuesBy(this, other, { it.rank }, { it.order })

    data class SwitchMediaFlow(val callBack: (Result<Boolean>) -> Unit) : PendingCallEvent(0, ProcessingStrategy.Suspend)
    data class Mute(val muted: Boolean) : PendingCallEvent(1, ProcessingStrategy.Suspend)
    data class Hold(val hold: Boolean) : PendingCallEvent(1, ProcessingStrategy.Suspend)
    data class Video(val enabled: Boolean) : PendingCallEvent(1, ProcessingStrategy.Suspend)
    data class ScreenShare(val started: Boolean) : PendingCallEvent(1, ProcessingStrategy.Suspend)
    data class AddParticipant(val participants: List<String>) : PendingCallEvent(2, ProcessingStrategy.Async)
    data class Invite(val participant: String) : PendingCallEvent(2, ProcessingStrategy.Async)

    private companion object {
        val counter = AtomicLong()
    }
}
