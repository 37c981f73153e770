/*
 * Checks the SDK's rules apart from media: which call and participant state changes are accepted,
 * the order in which pending call events leave a priority queue, how the signal queue stores,
 * hands out and clears each call's signals under concurrent adds, and when signals may be received
 * or sent. Refused transitions come back as the current state rather than as an error.
 */
package com.valriria

import com.valriria.call.PendingCallEvent
import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.managers.SignalQueueManagerImpl
import com.valriria.call.statemachines.CallStateMachine
import com.valriria.call.statemachines.ParticipantStateMachine
import com.valriria.call.validators.ReceiveSignalValidator
import com.valriria.call.validators.SendSignalValidator
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.PriorityBlockingQueue
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : SdkTest() {
    @Test
    fun callStateMachineAllowsTheWayForwardAndKeepsTheFirstClosedReason() {
        val closed = CallState.Closed(EndCallReason.Left)
        // validateTransition returns the state to move to: the target when allowed, the current
        // state when not.
        assertEquals(CallState.Connecting, CallStateMachine.validateTransition(CallState.Idle, CallState.Connecting))
        assertEquals(CallState.Connected, CallStateMachine.validateTransition(CallState.Connecting, CallState.Connected))
        assertEquals(closed, CallStateMachine.validateTransition(CallState.Connected, closed))
        // Skipping Connecting is refused, as is going back from Connected.
        assertEquals(CallState.Idle, CallStateMachine.validateTransition(CallState.Idle, CallState.Connected))
        assertEquals(CallState.Connected, CallStateMachine.validateTransition(CallState.Connected, CallState.Connecting))
        // Closed is final: a later Closed keeps the first reason, and nothing leads back to Idle.
        assertEquals(closed, CallStateMachine.validateTransition(closed, CallState.Closed(EndCallReason.NoAnswer)))
        assertEquals(closed, CallStateMachine.validateTransition(closed, CallState.Idle))
    }

    @Test
    fun participantStateMachineRefusesWhatCannotFollow() {
        val joined = Participant("bob", state = ParticipantState.Joined, connectionState = ParticipantConnectionState.Connected)
        // Accepted: the result carries the new state and the old one as previousState.
        val left = ParticipantStateMachine.validateStateTransition(joined, ParticipantState.Left) { it }
        assertEquals(ParticipantState.Left to ParticipantState.Joined, left.state to left.previousState)
        // Refused and unchanged states return the very same instance without running the lambda,
        // which would throw here.
        assertSame(joined, ParticipantStateMachine.validateStateTransition(joined, ParticipantState.Ringing) { error("refused") })
        assertSame(joined, ParticipantStateMachine.validateStateTransition(joined, ParticipantState.Joined) { error("no change") })
        // Left to Ringing is allowed, so a participant who left can be rung again.
        val ringing = ParticipantStateMachine.validateStateTransition(left, ParticipantState.Ringing) { it }
        assertEquals(ParticipantState.Ringing, ringing.state)
        val connection = { from: ParticipantConnectionState, to: ParticipantConnectionState ->
            ParticipantStateMachine.validateConnectionStateTransition(joined.copy(connectionState = from), to) { it }.connectionState
        }
        assertEquals(ParticipantConnectionState.Reconnecting, connection(ParticipantConnectionState.Connected, ParticipantConnectionState.Reconnecting))
        // From Idle and from Connecting, Reconnecting is refused and the state stays; Reconnecting
        // itself may drop to Idle.
        assertEquals(ParticipantConnectionState.Idle, connection(ParticipantConnectionState.Idle, ParticipantConnectionState.Reconnecting))
        assertEquals(ParticipantConnectionState.Idle, connection(ParticipantConnectionState.Reconnecting, ParticipantConnectionState.Idle))
        assertEquals(ParticipantConnectionState.Connecting, connection(ParticipantConnectionState.Connecting, ParticipantConnectionState.Reconnecting))
    }

    @Test
    fun pendingEventsComeOutSwitchFirstThenStateSignalsThenInvitationsInTheirOrder() {
        // PriorityBlockingQueue gives equal-priority elements no order of its own, so the expected
        // order rests wholly on PendingCallEvent's comparison.
        val queue = PriorityBlockingQueue<PendingCallEvent>()
        val switch = PendingCallEvent.SwitchMediaFlow {}
        queue += listOf(PendingCallEvent.Invite("carol"), PendingCallEvent.Hold(true), switch,
            PendingCallEvent.AddParticipant(listOf("dave")), PendingCallEvent.Mute(true))
        // Hold went in before Mute and Invite before AddParticipant, and each pair comes out in
        // that order; the switch is compared as the same instance.
        assertEquals(listOf(switch, PendingCallEvent.Hold(true), PendingCallEvent.Mute(true),
            PendingCallEvent.Invite("carol"), PendingCallEvent.AddParticipant(listOf("dave"))), List(5) { queue.poll() })
    }

    @Test
    fun signalQueueKeepsEachCallsSignalsInOrder() {
        val queue = SignalQueueManagerImpl()
        val first = Signal(callId = "a", event = SignalEvent.INVITE)
        queue.addSignalToQueue(first)
        // Taken before the later adds, which must not show up in this list or in all's keys, so
        // both are snapshots.
        val handedOut = queue.getCallSignals("a")
        val all = queue.getAllSignals()
        queue.addSignalToQueue(Signal(callId = "a", event = SignalEvent.RINGING))
        queue.addSignalToQueue(Signal(callId = "b", event = SignalEvent.JOIN))
        assertEquals(listOf(first), handedOut)
        assertEquals(setOf("a"), all.keys)
        assertEquals(listOf(SignalEvent.INVITE, SignalEvent.RINGING), queue.getCallSignals("a").map { it.event })
        // Clearing one call leaves the other call's signals in place.
        queue.clearCallSignals("a")
        assertEquals(emptyList<Signal>(), queue.getCallSignals("a"))
        assertEquals(setOf("b"), queue.getAllSignals().keys)
        // Adds from two threads at once all stay.
        List(2) { thread { repeat(2000) { queue.addSignalToQueue(Signal(callId = "c", event = SignalEvent.ICE)) } } }.forEach { it.join() }
        assertEquals(4000, queue.getCallSignals("c").size)
        queue.clearAll()
        assertTrue(queue.getAllSignals().isEmpty())
    }

    @Test
    fun validatorsRefuseOtherCallsClosedCallsAndRingingOnceNotIdle() {
        // A call never joined accepts RINGING both ways, but only for its own call id.
        val call = newCall()
        val ringing = Signal(callId = callId, event = SignalEvent.RINGING)
        assertTrue(ReceiveSignalValidator.canHandleSignal(ringing, call))
        assertFalse(ReceiveSignalValidator.canHandleSignal(ringing.copy(callId = "other"), call))
        assertTrue(SendSignalValidator.canSendSignal(ringing, call))
        assertFalse(SendSignalValidator.canSendSignal(ringing.copy(callId = "other"), call))
        val joined = joinedCall(peer("bob"))
        // Once joined, RINGING can no longer be sent, while MUTE still can.
        assertFalse(SendSignalValidator.canSendSignal(ringing, joined))
        assertTrue(SendSignalValidator.canSendSignal(ringing.copy(event = SignalEvent.MUTE), joined))
        CallClient.requireInstance().leave(joined)
        // After leave the call handles and sends nothing, not even MUTE.
        assertFalse(ReceiveSignalValidator.canHandleSignal(ringing, joined))
        assertFalse(SendSignalValidator.canSendSignal(ringing.copy(event = SignalEvent.MUTE), joined))
    }
}
