// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; an audio source captures nothing.
package org.webrtc

class AudioSource
