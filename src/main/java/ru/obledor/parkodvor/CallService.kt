/*
 * Runs one audio call as a foreground service. onStartCommand checks the account tag and
 * microphone permission, goes foreground, then launches startCall on the main-thread scope.
 * startCall builds a relay-only WebRTC peer connection, creates the call on the server when no
 * call_id was passed and sends an offer, then polls the call every 450 ms, passing offer, answer
 * and ice signals to handleSignal. Local descriptions go back through sendSignal, which drops them
 * once the call has ended or the stored account changes. endCall, failCall and finishCall set
 * ended, which stops polling, and onDestroy releases WebRTC objects and restores the saved audio
 * mode.
 */
package ru.obledor.parkodvor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import gb.AudioFocusListener
import gb.CallState
import gb.CallStateHolder
import gb.PeerConnectionObserver
import gb.SdpContinuationObserver
import gb.formatStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.UUID

class CallService : Service() {
    companion object {
        // PeerConnectionFactory is initialized once per process, guarded by the companion object.
        private var factoryInitialized = false
        private const val CHANNEL_ID = "parkodvor_active_calls"
        private const val NOTIFICATION_ID = 7201
        const val ACTION_END = "ru.obledor.parkodvor.CALL_END"
        const val ACTION_MUTE = "ru.obledor.parkodvor.CALL_MUTE"
        const val ACTION_SPEAKER = "ru.obledor.parkodvor.CALL_SPEAKER"
    }

    /**
     * Coroutines launched here start on the main thread, the same thread as onStartCommand, and
     * the SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var vault: SessionVault
    private lateinit var api: ParkodvorApi
    private lateinit var audioManager: AudioManager
    /**
     * Zero means no server call exists yet; startCall then creates one and stores the returned id
     * here.
     */
    private var callId = 0L
    /**
     * Set once the start checks pass; it blocks a second start intent and lets publishState
     * refresh the notification.
     */
    private var started = false
    /**
     * Set by endCall, failCall and finishCall; the poll loop and sendSignal both stop once it is
     * true.
     */
    private var ended = false
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Audio mode and speakerphone flag before the call, restored in onDestroy only when
     * audioStateSaved is true.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    private var audioStateSaved = false
    /**
     * Until a remote offer or answer is applied, incoming ICE candidates wait in
     * pendingCandidates.
     */
    private var remoteDescriptionSet = false
    internal var muted = false
    /**
     * Account that started the call; server requests are skipped once the vault's account_tag no
     * longer matches it.
     */
    private var accountTag = ""
    private val pendingCandidates = ArrayList<IceCandidate>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        vault = SessionVault(this)
        audioManager = getSystemService(AudioManager::class.java)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Текущий звонок", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification actions are handled before the started check so they act on a call that is
        // already running.
        when (intent?.action) {
            ACTION_END -> {
                scope.launch { endCall() }
                return START_NOT_STICKY
            }
            ACTION_MUTE -> {
                // Passing the current muted flag to setEnabled flips the microphone: muted true
                // enables the track again, false disables it, and the published state stores the
                // inverse.
                audioTrack?.setEnabled(CallStateHolder.state.value.muted)
                publishState(CallStateHolder.state.value.copy(muted = !CallStateHolder.state.value.muted))
                return START_NOT_STICKY
            }
            ACTION_SPEAKER -> {
                routeAudio(!CallStateHolder.state.value.speaker)
                return START_NOT_STICKY
            }
        }
        // Any further plain start intent is ignored while a call is active.
        if (started) return START_NOT_STICKY
        val taggedAccount = intent?.getStringExtra("account_tag").orEmpty()
        val accountSnapshot = vault.read()
        val hasMicrophonePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // A blank tag, a tag that differs from the stored account, or no RECORD_AUDIO grant fails
        // the call before started is set, so no notification is posted.
        if (taggedAccount.isBlank() ||
            taggedAccount != accountSnapshot.text("account_tag", "") ||
            !hasMicrophonePermission
        ) {
            publishState(CallState(status = "failed"))
            stopSelf()
            return START_NOT_STICKY
        }
        accountTag = taggedAccount
        api = ParkodvorApi(vault)
        // started becomes true before the first publishState below, so the preparing state is also
        // posted as the notification.
        started = true
        callId = intent?.getLongExtra("call_id", 0L) ?: 0L
        val pairId = intent?.getLongExtra("pair_id", 0L) ?: 0L
        publishState(CallState(callId = callId, pairId = pairId, status = "preparing"))
        try {
            // On R and later the service declares the microphone type; any exception from
            // startForeground is reported as a failed call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(
                    NOTIFICATION_ID,
                    buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
        } catch (_: Exception) {
            publishState(CallStateHolder.state.value.copy(status = "failed", error = "Откройте приложение и разрешите микрофон."))
            stopSelf()
            return START_NOT_STICKY
        }
        // The call itself runs asynchronously; onStartCommand returns at once.
        scope.launch { startCall(pairId, intent) }
        return START_NOT_STICKY
    }

    private suspend fun startCall(pairId: Long, intent: Intent?) {
        try {
            // Without config_json the ICE servers come from /api/mobile/config; a failed request or
            // a config without iceServers ends in failCall.
            initPeerConnection(intent?.getStringExtra("config_json")?.let { JSONObject(it) } ?: api.get("/api/mobile/config") as JSONObject)
            // A zero id means an outgoing call: create it on the server and send an offer. A
            // nonzero id means the call exists: it is accepted or declined as the screen chose, and
            // the offer arrives through polling.
            if (callId == 0L) {
                val creation = api.post("/api/calls", obj(Pair("pair_id", pairId))) as JSONObject
                // The server's conflict flag means the other side is busy, so the call finishes
                // without ever reaching the ringing state.
                if (creation.optBoolean("conflict")) {
                    publishState(CallState(pairId = pairId, status = "busy", error = "Собеседник уже разговаривает."))
                    finishCall("busy", "Собеседник уже разговаривает.")
                    return
                }
                callId = creation.getLong("call_id")
                publishState(CallStateHolder.state.value.copy(callId = callId, status = "ringing"))
                createLocalDescription(true)
            } else api.post("/api/calls/$callId/action", obj(Pair("action", if (intent?.getBooleanExtra("accept", false) == true) "accept" else "decline")))

            // Each pass fetches the call status and its pending signals, then sleeps 450 ms;
            // another coroutine setting ended stops the loop at the next check.
            while (!ended) {
                val response = api.get("/api/calls/$callId") as JSONObject
                val call = response.getJSONObject("call")
                val signals = response.getJSONArray("signals").objects()
                // The server id is compared as text with callId before its status is published.
                if (call.getString("id") == callId.toString()) {
                    publishState(
                        CallStateHolder.state.value.copy(
                            status = call.getString("status")
                        )
                    )
                }
                // Signals are handled in the order returned; an exception from any of them leaves
                // the loop and reaches failCall.
                for (item in signals) {
                    handleSignal(item)
                }
                // While the status stays connected, every pass posts the connected action again;
                // the terminal statuses finish or fail the call and leave the loop.
                when (call.getString("status")) {
                    "connected" -> api.post("/api/calls/$callId/action", obj(Pair("action", "connected")))
                    "ended", "declined" -> {
                        finishCall(call.getString("status"), null)
                        return
                    }
                    "missed", "failed" -> {
                        failCall("Связь не установлена.")
                        return
                    }
                }
                delay(450L)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failCall(error.message ?: "Связь не установлена.")
        }
    }

    /**
     * Applies one server signal: ICE candidates are added or queued, and an offer or answer
     * becomes the remote description, with an offer also producing an answer.
     */
    private suspend fun handleSignal(signal: JSONObject) {
        val payload = signal.getJSONObject("payload")
        when (signal.text("kind", "")) {
            "ice" -> {
                val candidate = IceCandidate(
                    payload.getString("sdpMid"),
                    payload.getInt("sdpMLineIndex"),
                    payload.getString("candidate")
                )
                // Adding a candidate before a remote description exists would be rejected, so
                // early ones wait in the queue.
                if (remoteDescriptionSet) {
                    peerConnection?.addIceCandidate(candidate)
                } else {
                    pendingCandidates.add(candidate)
                }
            }
            "offer", "answer" -> {
                val type = signal.text("kind", "")
                val description = SessionDescription(
                    if (type == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
                    payload.getString("sdp")
                )
                // The remote description must be set before queued candidates are flushed, and the
                // flag is raised so later candidates go straight to the connection.
                applyDescription(description, false)
                remoteDescriptionSet = true
                pendingCandidates.forEach { candidate -> peerConnection?.addIceCandidate(candidate) }
                pendingCandidates.clear()
                if (type == "offer") {
                    createLocalDescription(false)
                }
            }
        }
    }

    /**
     * Saves and switches the audio mode, takes audio focus, routes to the earpiece, then builds
     * the factory, the relay-only peer connection and the local audio track.
     */
    private fun initPeerConnection(config: JSONObject) {
        // The companion object is the lock, so two services in one process cannot both initialize
        // the factory.
        synchronized(CallService) {
            if (!factoryInitialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions()
                )
                factoryInitialized = true
            }
        }
        // Previous audio state is saved before the mode changes, so onDestroy can restore it even
        // if a later step throws.
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioStateSaved = true
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(AudioFocusListener(this))
            .build()
        audioFocusRequest = focusRequest
        // If focus is refused, the exception reaches failCall, and the saved mode is still
        // restored in onDestroy.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw IllegalStateException("Микрофон занят другим звонком")
        }
        routeAudio(false)
        audioDeviceModule = JavaAudioDeviceModule.builder(this)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()

        // Every server entry needs urls, username and credential; a missing key throws a
        // JSONException and fails the call.
        val iceServers = config.getJSONArray("iceServers").objects().map { server ->
            val urls = server.getJSONArray("urls")
            PeerConnection.IceServer.builder(
                ArrayList<String>().apply {
                    for (index in 0 until urls.length()) {
                        add(urls.getString(index))
                    }
                }
            ).setUsername(server.getString("username"))
                .setPassword(server.getString("credential"))
                .createIceServer()
        }
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // RELAY limits ICE to candidates through the configured TURN servers.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // A null peer connection from the factory is turned into an exception.
        peerConnection = peerConnectionFactory!!.createPeerConnection(
            rtcConfig,
            PeerConnectionObserver(this)
        ) ?: throw IllegalStateException("Не удалось создать аудиосоединение")
        audioSource = peerConnectionFactory!!.createAudioSource(MediaConstraints())
        audioTrack = peerConnectionFactory!!.createAudioTrack("parkodvor-audio", audioSource)
        peerConnection!!.addTrack(audioTrack, listOf("parkodvor-call"))
    }

    /**
     * Posts one local signal with a fresh client_key; the body is built once, so a retry reuses
     * the same key.
     */
    internal suspend fun sendSignal(kind: String, payload: JSONObject) {
        if (ended || vault.read().text("account_tag", "") != accountTag) {
            return
        }
        val body = obj(
            Pair("kind", kind),
            Pair("payload", payload),
            Pair("client_key", UUID.randomUUID().toString())
        )
        try {
            api.post("/api/calls/$callId/signals", body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Client errors below 500 are rethrown; server errors and other failures get one retry
            // after 400 ms, and a second failure propagates to the caller.
            if (error is ApiError && error.status < 500) throw error
            delay(400L)
            if (!ended && vault.read().text("account_tag", "") == accountTag) {
                api.post("/api/calls/$callId/signals", body)
            }
        }
    }

    /**
     * Suspends until SdpContinuationObserver resumes with the created offer or answer, sets it as
     * the local description, then sends it.
     */
    private suspend fun createLocalDescription(asOffer: Boolean) {
        val description = suspendCancellableCoroutine<SessionDescription> { continuation ->
            val observer = SdpContinuationObserver(continuation, 0)
            if (asOffer) {
                peerConnection!!.createOffer(observer, MediaConstraints())
            } else {
                peerConnection!!.createAnswer(observer, MediaConstraints())
            }
        }
        applyDescription(description, true)
        sendSignal(
            if (asOffer) "offer" else "answer",
            obj(Pair("sdp", description.description))
        )
    }

    /**
     * Suspends until the observer reports that the local or remote description has been set.
     */
    private suspend fun applyDescription(description: SessionDescription, local: Boolean) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val observer = SdpContinuationObserver(continuation, 1)
            if (local) {
                peerConnection!!.setLocalDescription(observer, description)
            } else {
                peerConnection!!.setRemoteDescription(observer, description)
            }
        }
    }

    /**
     * On S and later, picks the first communication device of the wanted type, falling back to the
     * default route when there is none. Older versions toggle speakerphone. The requested value is
     * published either way.
     */
    private fun routeAudio(speaker: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = audioManager.availableCommunicationDevices.firstOrNull {
                it.type == if (speaker) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } else {
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
            }
            if (device != null) {
                audioManager.setCommunicationDevice(device)
            } else {
                audioManager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speaker
        }
        publishState(CallStateHolder.state.value.copy(speaker = speaker))
    }

    /**
     * Hang-up path: marks the call ended, silences and closes the connection, tells the server,
     * then stops the service.
     */
    private suspend fun endCall() {
        if (ended) return
        ended = true
        audioTrack?.setEnabled(false)
        peerConnection?.close()
        publishState(CallStateHolder.state.value.copy(status = "ended"))
        // With no server call to end, the call finishes without telling the server.
        if (callId == 0L && started) {
            finishCall("ended", null)
            return
        }
        if (callId > 0L) {
            try {
                // The end action is sent only while the same account is stored, and its errors are
                // ignored so local teardown always continues.
                if (vault.read().text("account_tag", "") == accountTag) {
                    api.post(
                        "/api/calls/$callId/action",
                        obj(Pair("action", "end"))
                    )
                }
            } catch (_: Exception) {
            }
        }
        finishCall("ended", null)
    }

    /**
     * Like endCall, but publishes the error message and reports fail to the server.
     */
    private suspend fun failCall(message: String) {
        if (ended) return
        ended = true
        audioTrack?.setEnabled(false)
        peerConnection?.close()
        publishState(CallStateHolder.state.value.copy(status = "failed", error = message))
        if (callId > 0L) {
            try {
                if (vault.read().text("account_tag", "") == accountTag) {
                    api.post(
                        "/api/calls/$callId/action",
                        obj(Pair("action", "fail"))
                    )
                }
            } catch (_: Exception) {
            }
        }
        finishCall("failed", message)
    }

    /**
     * Sets ended itself because the busy path calls it directly, then removes the notification and
     * stops the service.
     */
    private fun finishCall(status: String, message: String?) {
        ended = true
        publishState(CallStateHolder.state.value.copy(status = status, error = message))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Before started is true, only the state is updated and no notification is posted.
     */
    private fun publishState(state: CallState) {
        CallStateHolder.updates.value = state
        if (started) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * Request codes 0 and 1 keep the open and end PendingIntents distinct, and FLAG_UPDATE_CURRENT
     * refreshes their extras on each rebuild.
     */
    private fun buildNotification(): Notification {
        val state = CallStateHolder.state.value
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            CallStateHolder.activityIntent(this, callId, accountTag = accountTag),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val endIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, CallService::class.java).setAction(ACTION_END),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_parkodvor)
            .setContentTitle(state.name)
            .setContentText(formatStatus(state.status))
            .setContentIntent(openIntent)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                // On S and later the end action is part of the call style; older versions show a
                // plain end button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setStyle(
                        Notification.CallStyle.forOngoingCall(
                            Person.Builder()
                                .setName(state.name)
                                .build(),
                            endIntent
                        )
                    )
                } else {
                    addAction(Notification.Action.Builder(null, "Завершить", endIntent).build())
                }
            }
            .build()
    }

    override fun onDestroy() {
        // The scope is cancelled first so polling and signalling stop before the WebRTC objects
        // they use are disposed.
        scope.cancel()
        audioTrack?.setEnabled(false)
        peerConnection?.close()
        peerConnection?.dispose()
        audioTrack?.dispose()
        audioSource?.dispose()
        peerConnectionFactory?.dispose()
        audioDeviceModule?.release()
        audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
        // Audio routing and mode are restored only if initPeerConnection got as far as saving
        // them.
        if (audioStateSaved) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
            }
            audioManager.mode = previousAudioMode
        }
        super.onDestroy()
    }

}
