/*
 * Callbacks, each given a participant's id and client id, for the stages connecting, connected,
 * reconnecting and disconnected.
 */
package com.valriria.rtcclient.rtclisteners

/**
 * Media connection state of each remote participant.
 */
interface CallEventListener {
    fun onParticipantConnecting(id: String, clientId: String)
    fun onParticipantConnected(id: String, clientId: String)
    fun onParticipantReconnecting(id: String, clientId: String)
    fun onParticipantDisconnected(id: String, clientId: String)
}
