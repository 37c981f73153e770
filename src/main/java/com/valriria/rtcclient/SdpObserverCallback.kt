package com.valriria.rtcclient

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An SdpObserver for setting a description; its callbacks do nothing unless overridden.
 */
abstract class SdpObserverCallback : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
