// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String)

    fun onSetFailure(error: String)
}
