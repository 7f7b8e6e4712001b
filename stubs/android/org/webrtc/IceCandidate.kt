// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
