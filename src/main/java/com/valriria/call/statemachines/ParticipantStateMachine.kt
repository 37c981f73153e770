/*
 * Two tables list, for each current value, the values it may move to. A participant-state change
 * also records previousState, while a connection-state change does not. getValue throws
 * NoSuchElementException for any current value missing from its table.
 */
package com.valriria.call.statemachines

import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantConnectionState.Connected
import com.valriria.call.data.ParticipantConnectionState.Connecting
import com.valriria.call.data.ParticipantConnectionState.Disconnected
import com.valriria.call.data.ParticipantConnectionState.Reconnecting
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.ParticipantState.Declined
import com.sceyt.chat.models.signal.ParticipantState.Idle
import com.sceyt.chat.models.signal.ParticipantState.Joined
import com.sceyt.chat.models.signal.ParticipantState.Left
import com.sceyt.chat.models.signal.ParticipantState.NoAnswer
import com.sceyt.chat.models.signal.ParticipantState.Ringing

/**
 * Allowed participant state and connection state changes. An allowed change hands the changed
 * participant to the block and returns what it gives; a refused one, or no change, returns the
 * participant as it is.
 */
object ParticipantStateMachine {
    /**
     * Joined may only go to Idle or Left, while Declined, Left and NoAnswer may ring or join
     * again. No state lists itself, so repeating the current state is refused. For example,
     * Ringing to Joined passes, and Joined to Ringing returns the participant unchanged.
     */
    private val states = mapOf(
        Idle to setOf(Ringing, Joined, Declined, NoAnswer, Left),
        Ringing to setOf(Idle, Joined, Declined, NoAnswer, Left),
        Joined to setOf(Idle, Left),
        Declined to setOf(Idle, Ringing, Joined),
        Left to setOf(Idle, Ringing, Joined),
        NoAnswer to setOf(Idle, Ringing, Joined),
    )

    // Every connection state may go back to Idle.
    private val connectionStates = mapOf(
        ParticipantConnectionState.Idle to setOf(Connecting, Connected),
        Connecting to setOf(Connected, Disconnected),
        Connected to setOf(Reconnecting, Disconnected),
        Reconnecting to setOf(Connected, Disconnected),
        Disconnected to setOf(Connecting, Connected),
    )

    fun validateStateTransition(
        participant: Participant,
        newState: ParticipantState,
        block: (Participant) -> Participant,
    ): Participant = if (newState in states.getValue(participant.state))
        /**
         * For example, Ringing to Joined yields state Joined with previousState Ringing.
         */
        block(participant.copy(state = newState, previousState = participant.state))
    else participant

    /**
     * Idle is accepted from any other connection state before the table is consulted, while Idle
     * to Idle is refused. For example, Reconnecting to Idle passes, but Idle to Reconnecting fails
     * because Reconnecting is not in Idle's set.
     */
    fun validateConnectionStateTransition(
        participant: Participant,
        newState: ParticipantConnectionState,
        block: (Participant) -> Participant,
    ): Participant = if (newState == ParticipantConnectionState.Idle && participant.connectionState != newState ||
        newState in connectionStates.getValue(participant.connectionState))
        /**
         * Only connectionState changes here; previousState keeps the participant-state history.
         */
        block(participant.copy(connectionState = newState))
    else participant
}
