// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Makes peer connections and audio tracks; like the real factory it needs initialize first, and a
 * disposed factory makes no more connections.
 */
class PeerConnectionFactory private constructor(private val audioDeviceModule: JavaAudioDeviceModule?) {
    companion object {
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // The options are ignored and nothing native is loaded here, whereas the real
            // initialize loads the WebRTC native library.
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }

    class InitializationOptions private constructor(val context: Context) {
        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }

        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(context)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: JavaAudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: JavaAudioDeviceModule?): Builder = apply {
            this.audioDeviceModule = audioDeviceModule
        }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(audioDeviceModule)
        }
    }

    private var disposed = false

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(configuration, observer)

    /**
     * The constraints here, and the source in createAudioTrack, are ignored, so a track carries
     * only its id.
     */
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id)

    fun dispose() {
        disposed = true
    }
}
