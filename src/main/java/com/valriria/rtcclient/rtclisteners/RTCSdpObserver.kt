package com.valriria.rtcclient.rtclisteners

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An SdpObserver whose callbacks do nothing unless overridden.
 */
open class RTCSdpObserver : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
