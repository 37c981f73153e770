/*
 * Takes local audio and video toggles and, by participant id and client id, remote tracks added or
 * removed and closed connections. RTCClient reports each of a closing connection's remote tracks
 * removed before calling onPeerConnectionClosed.
 */
package com.valriria.rtcclient.rtclisteners

import com.valriria.call.tracks.SCTVideoTrack
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/**
 * Local track changes and the remote tracks of each participant's connection.
 */
interface ParticipantListener {
    fun onAudioChanged(isEnabled: Boolean)
    fun onVideoChanged(isEnabled: Boolean, videoTrack: SCTVideoTrack)
    fun onRemoteVideoTrackAdded(id: String, clientId: String, videoTrack: VideoTrack)
    fun onRemoteVideoTrackRemoved(id: String, clientId: String, videoTrack: VideoTrack)
    fun onRemoteAudioTrackAdded(id: String, clientId: String, audioTrack: AudioTrack)
    fun onRemoteAudioTrackRemoved(id: String, clientId: String, audioTrack: AudioTrack)
    fun onPeerConnectionClosed(id: String, clientId: String)
}
