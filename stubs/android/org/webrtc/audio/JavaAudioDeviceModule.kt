// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc.audio

import android.content.Context

/**
 * An audio device module without devices: the hardware flags are kept but nothing plays or
 * records.
 */
class JavaAudioDeviceModule private constructor(
    private val hardwareAcousticEchoCanceler: Boolean,
    private val hardwareNoiseSuppressor: Boolean
) {
    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }

    class Builder internal constructor(private val context: Context) {
        private var hardwareAcousticEchoCanceler = false
        private var hardwareNoiseSuppressor = false

        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = apply { hardwareAcousticEchoCanceler = use }

        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = apply { hardwareNoiseSuppressor = use }

        fun createAudioDeviceModule(): JavaAudioDeviceModule =
            JavaAudioDeviceModule(hardwareAcousticEchoCanceler, hardwareNoiseSuppressor)
    }

    // Nothing native to release.
    fun release() {
    }
}
