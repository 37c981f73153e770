// Stand-in for the chat SDK's participant state.
package com.sceyt.chat.models.signal

enum class ParticipantState { Idle, Ringing, Joined, Declined, Left, NoAnswer }
