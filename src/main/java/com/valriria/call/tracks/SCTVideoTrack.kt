/*
 * Wraps a possibly null WebRTC video track for a participant's track list.
 */
package com.valriria.call.tracks

import org.webrtc.VideoTrack

data class SCTVideoTrack(val videoTrack: VideoTrack?)
