/*
 * Pairs a participant id with a client id, which defaults to empty.
 */
package com.valriria.rtcclient

data class ParticipantIdentity(val id: String, val clientId: String = "")
