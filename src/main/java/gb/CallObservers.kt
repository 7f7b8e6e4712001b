package gb

import android.content.Intent
import android.media.AudioManager
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import ru.obledor.parkodvor.CallService
import ru.obledor.parkodvor.obj
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Sends each local ICE candidate to the other side as an "ice" signal. WebRTC may report a
 * candidate on any thread, so the send is launched on the main thread; a failed send is dropped.
 */
class PeerConnectionObserver(private val service: CallService) : PeerConnection.Observer {
    private val scope = MainScope()

    override fun onIceCandidate(candidate: IceCandidate) {
        scope.launch {
            try {
                service.sendSignal(
                    "ice",
                    obj(
                        Pair("sdpMid", candidate.sdpMid),
                        Pair("sdpMLineIndex", candidate.sdpMLineIndex),
                        Pair("candidate", candidate.sdp)
                    )
                )
            } catch (_: Exception) {
            }
        }
    }
}

/**
 * Resumes a suspended CallService step from WebRTC's callbacks. Mode 0 waits for a created offer
 * or answer and resumes with it; mode 1 waits for a description to be set and resumes with Unit.
 * Either failure resumes with an IllegalStateException carrying WebRTC's message.
 */
class SdpContinuationObserver(
    continuation: CancellableContinuation<*>,
    private val mode: Int
) : SdpObserver {
    @Suppress("UNCHECKED_CAST")
    private val target = continuation as CancellableContinuation<Any>

    override fun onCreateSuccess(description: SessionDescription) {
        if (mode == 0) target.resume(description)
    }

    override fun onSetSuccess() {
        if (mode == 1) target.resume(Unit)
    }

    override fun onCreateFailure(error: String) {
        target.resumeWithException(IllegalStateException(error))
    }

    override fun onSetFailure(error: String) {
        target.resumeWithException(IllegalStateException(error))
    }
}

/**
 * Ends the call when another app takes audio focus for good; short losses are left alone.
 */
class AudioFocusListener(private val service: CallService) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.startService(Intent(service, CallService::class.java).setAction(CallService.ACTION_END))
        }
    }
}
