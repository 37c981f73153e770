// Stand-in for the chat SDK's media connection state of a participant.
package com.sceyt.chat.models.signal

enum class MediaConnectionState { Idle, Connected }
