// Stand-in for the chat SDK's signal events: the values the calling code uses.
package com.sceyt.chat.models.signal

enum class SignalEvent {
    JOIN, LEAVE, RINGING, DECLINE, INVITE, CLOSE, NO_ANSWER,
    MUTE, UNMUTE, HOLD, UNHOLD, VIDEO_ON, VIDEO_OFF, SCREEN_SHARE_ON, SCREEN_SHARE_OFF,
    SWITCH_MEDIA_FLOW, OFFER, ANSWER, ICE, CONNECT, MEDIA_CONNECTED,
}
