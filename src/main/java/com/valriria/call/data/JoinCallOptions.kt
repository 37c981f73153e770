package com.valriria.call.data

/**
 * @param useMediaProxy relays all media through the media proxy (relay-only connections).
 */
data class JoinCallOptions(val useMediaProxy: Boolean = false)
