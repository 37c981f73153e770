/*
 * Wraps a possibly null WebRTC audio track for a participant's track list.
 */
package com.valriria.call.tracks

import org.webrtc.AudioTrack

data class SCTAudioTrack(val audioTrack: AudioTrack?)
