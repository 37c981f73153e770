// Stand-in for org.webrtc (native WebRTC cannot load on the JVM): moves no media; constraints carry nothing.
package org.webrtc

class MediaConstraints
