// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

/**
 * No constraints are read here: the stand-in has no media to constrain.
 */
class MediaConstraints
