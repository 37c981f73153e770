/*
 * Pairs a participant with its latest measured audio level.
 */
package com.valriria.call.data

data class ActiveSpeakerInfo(val participant: Participant, val audioLevel: Double)
