// Stand-in for the chat SDK's media flow of a call.
package com.sceyt.chat.models.signal

enum class MediaFlow { P2P, SFU }
