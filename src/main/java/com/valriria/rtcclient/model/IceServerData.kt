/*
 * Holds one TURN server URL with an optional username and password.
 */
package com.valriria.rtcclient.model

data class IceServerData(
    val turnUrl: String,
    val turnUser: String?,
    val turnPass: String?
)
