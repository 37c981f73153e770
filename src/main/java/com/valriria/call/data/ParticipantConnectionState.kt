/*
 * The steps of a participant's media connection, checked by ParticipantStateMachine.
 */
package com.valriria.call.data

enum class ParticipantConnectionState { Idle, Connecting, Connected, Reconnecting, Disconnected }
