// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

/**
 * An audio track without sound; its enabled flag decides whether SDP offers it for sending.
 */
class AudioTrack internal constructor(internal val id: String) {
    private var trackEnabled = true

    fun setEnabled(enable: Boolean): Boolean {
        trackEnabled = enable
        return true
    }

    fun enabled(): Boolean = trackEnabled

    // Nothing native to free.
    fun dispose() {
    }
}
