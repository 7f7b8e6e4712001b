// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

class AudioSource internal constructor() {
    // Nothing native to free.
    fun dispose() {
    }
}
