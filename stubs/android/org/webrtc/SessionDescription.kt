// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}
