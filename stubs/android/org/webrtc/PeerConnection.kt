// Stand-in for the WebRTC native library, used because the native engine cannot run under Robolectric.
package org.webrtc

import kotlin.random.Random

/**
 * A connection without media. Offers and answers are SDP text written from its own state: one
 * session id, ICE credentials made once, and an audio m-line per added track whose direction
 * follows the track's enabled flag (and, in an answer, the offer's direction). Once the local
 * description is set, one candidate per usable ICE server url goes to the observer.
 */
class PeerConnection internal constructor(
    private val configuration: RTCConfiguration,
    private val observer: Observer
) {
    companion object {
        private const val ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        private val DIRECTIONS = listOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }

        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }
    }

    enum class IceTransportsType { ALL, RELAY }

    enum class SdpSemantics { UNIFIED_PLAN }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var iceTransportsType = IceTransportsType.ALL
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
    }

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sessionVersion = 0L
    // ICE allows 4 to 256 characters for the ufrag and 22 to 256 for the password.
    private val iceUfrag = token(8)
    private val icePwd = token(24)
    private val tracks = ArrayList<Pair<AudioTrack, List<String>>>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private val remoteCandidates = ArrayList<IceCandidate>()
    private var candidatesGathered = false
    private var closed = false

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass", null)))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("CreateAnswer called without a remote offer.")
            return
        }
        val offered = offer.description.lines().filter { it in DIRECTIONS }.map { it.removePrefix("a=") }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("active", offered)))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        val error = setError(description, remoteDescription)
        if (error != null) {
            observer.onSetFailure(error)
            return
        }
        localDescription = description
        observer.onSetSuccess()
        gatherCandidates()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        val error = setError(description, localDescription)
        if (error != null) {
            observer.onSetFailure(error)
            return
        }
        remoteDescription = description
        observer.onSetSuccess()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null) return false
        remoteCandidates.add(candidate)
        return true
    }

    fun addTrack(track: AudioTrack?, streamIds: List<String>) {
        tracks.add(Pair(requireNotNull(track) { "Track is null." }, streamIds))
    }

    fun close() {
        closed = true
    }

    fun dispose() {
        close()
        tracks.clear()
        remoteCandidates.clear()
    }

    /**
     * A closed connection takes no description, and an answer needs an offer from the other side.
     */
    private fun setError(description: SessionDescription, other: SessionDescription?): String? = when {
        closed -> "The peer connection is closed."
        description.type == SessionDescription.Type.ANSWER && other?.type != SessionDescription.Type.OFFER ->
            "An answer can only follow an offer from the other side."
        else -> null
    }

    /**
     * Writes the session; offered holds the offer's m-line directions when this is an answer.
     */
    private fun sdp(setup: String, offered: List<String>?): String {
        sessionVersion++
        val lines = mutableListOf("v=0", "o=- $sessionId $sessionVersion IN IP4 127.0.0.1", "s=-", "t=0 0")
        if (tracks.isNotEmpty()) lines.add("a=group:BUNDLE " + tracks.indices.joinToString(" "))
        tracks.forEachIndexed { index, (track, streamIds) ->
            lines.addAll(
                listOf(
                    "m=audio 9 UDP/TLS/RTP/SAVPF 111",
                    "c=IN IP4 0.0.0.0",
                    "a=ice-ufrag:$iceUfrag",
                    "a=ice-pwd:$icePwd",
                    "a=setup:$setup",
                    "a=mid:$index",
                    "a=" + direction(track.enabled(), offered?.getOrNull(index)),
                    "a=msid:${streamIds.firstOrNull() ?: "-"} ${track.id}",
                    "a=rtcp-mux",
                    "a=rtpmap:111 opus/48000/2"
                )
            )
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    /**
     * An offer always receives and sends while the track is enabled; an answer also sends only
     * if the offer receives, and receives only if the offer sends.
     */
    private fun direction(enabled: Boolean, offered: String?): String {
        val send = enabled && offered != "sendonly" && offered != "inactive"
        val receive = offered != "recvonly" && offered != "inactive"
        return when {
            send && receive -> "sendrecv"
            send -> "sendonly"
            receive -> "recvonly"
            else -> "inactive"
        }
    }

    /**
     * Candidates are gathered once. Each usable url gives one candidate at the server's own
     * address: relay for turn: and turns:, server reflexive for stun:, and with RELAY only the
     * turn urls count.
     */
    private fun gatherCandidates() {
        if (candidatesGathered) return
        candidatesGathered = true
        configuration.iceServers.flatMap { it.urls }
            .filter { configuration.iceTransportsType != IceTransportsType.RELAY || it.startsWith("turn:") || it.startsWith("turns:") }
            .forEachIndexed { index, url ->
                val scheme = url.substringBefore(':')
                val address = url.substringAfter(':').substringBefore('?')
                val port = address.substringAfterLast(':', "").toIntOrNull() ?: if (scheme.endsWith("s")) 5349 else 3478
                val relay = scheme.startsWith("turn")
                // RFC 8445 priority: type preference (relay 0, server reflexive 100), then a local
                // preference falling with each url, then component 1.
                val priority = ((if (relay) 0L else 100L) shl 24) + ((65535L - index) shl 8) + 255L
                observer.onIceCandidate(
                    IceCandidate(
                        "0",
                        0,
                        "candidate:${index + 1} 1 udp $priority ${address.substringBeforeLast(':')} $port typ " +
                            (if (relay) "relay" else "srflx") + " raddr 0.0.0.0 rport 0 generation 0 ufrag $iceUfrag"
                    )
                )
            }
    }

    private fun token(length: Int): String = (1..length).map { ICE_CHARS.random() }.joinToString("")
}
