package com.valriria.rtcclient

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An SdpObserver for setting a description; its callbacks do nothing unless overridden.
 */
abstract class SdpObserverCallback : SdpObserver {
    override fun onCreateSuccess(p0: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(p0: String?) {}
    override fun onSetFailure(p0: String?) {}
}
