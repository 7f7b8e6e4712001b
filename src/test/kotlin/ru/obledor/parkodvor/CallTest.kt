/*
 * Runs the calling flow end to end under Robolectric. Each test signs up "me" through AppModel,
 * pairs it with bob over HTTP on the server replacement, then drives CallActivity and CallService.
 * It checks the result in CallStateHolder, in the posted notifications and in what bob reads back
 * from the server. Bob plays the remote side by posting offers, answers, ICE candidates and call
 * actions, so a test first waits for the app or the server to reach a stage before bob acts. until
 * advances the main looper in 200 ms steps so the service's polling and retries get to run.
 */
package ru.obledor.parkodvor

import android.Manifest.permission.RECORD_AUDIO
import android.app.*
import android.content.Intent
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import gb.*
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate

/** Calls through CallActivity, CallService and the server replacement; bob is the other side. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, stopped again
     * in stop().
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = startServer()
    private val bob = Peer(server, "bob")
    /**
     * A getter, so every read inside an until loop sees the latest call state instead of a copy
     * taken once.
     */
    private val state get() = CallStateHolder.state.value
    /**
     * The notifications posted at the moment of reading, as the shadow NotificationManager records
     * them.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Read from the stored session on each access, so after pair it is the tag of the "me"
     * account.
     */
    private val tag get() = SessionVault(app).read().text("account_tag")

    /**
     * CallStateHolder outlives a single test and must start from an empty CallState. The
     * microphone permission is granted by default; wrongAccountOrNoMicrophoneStopsTheCall denies
     * it to reach the failure path.
     */
    @Before fun reset() { CallStateHolder.updates.value = CallState(); shadowOf(app).grantPermissions(RECORD_AUDIO) }
    @After fun stop() = server.stop()
    /** Drives MainActivity's recompositions; without it, a test after others in the sandbox sees none. */
    @get:Rule val compose = createEmptyComposeRule()

    /** Signs "me" up in the app and pairs it with bob: one address, bob's listing, my response. */
    private fun pair(model: AppModel = AppModel(app)): Long {
        // The registration goes through the same model that later responds, so the session and
        // selectedPair belong to "me".
        model.run { authenticate("register", "me", "password-me", "me", "") }
        val home = JSONObject("""{"label":"Парковск, ул. Садовая, 1","lat":55.751,"lng":37.609}""")
        // Bob saves the same address as home, which "me" sets two lines below.
        bob.request("POST", "/api/home", home)
        // Bob's offer listing; its id is what "me" responds to, which creates the pair.
        val listing = bob.request("POST", "/api/listings", JSONObject().put("kind", "offer")) as JSONObject
        model.run { setHome(home) {} }
        model.run { respond(listing.getLong("id")) }
        // respond leaves the new pair in selectedPair; the !! fails the test when no pair was
        // selected.
        return model.selectedPair!!.getLong("id")
    }

    /** Idles the main looper and moves its clock past the poll and retry delays. */
    private fun until(done: () -> Boolean) = await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); done() }

    /**
     * CallActivity and CallService get the same two extras. Passing another account's tag is how
     * the wrong-account case is built.
     */
    private fun intent(c: Class<*>, pairId: Long, account: String) = Intent(app, c).putExtra("pair_id", pairId).putExtra("account_tag", account)

    /**
     * An outgoing call started straight on the service with start id 1, as though the call screen
     * had asked for it.
     */
    private fun call(pairId: Long, account: String = tag) =
        Robolectric.buildService(CallService::class.java, intent(CallService::class.java, pairId, account)).create().startCommand(0, 1)

    private fun screen(pairId: Long, account: String) =
        Robolectric.buildActivity(CallActivity::class.java, intent(CallActivity::class.java, pairId, account)).setup().get().also { await { true } }

    /**
     * The name gets a prefix, so "END" becomes ru.obledor.parkodvor.CALL_END.
     */
    private fun action(name: String) = Intent(app, CallService::class.java).setAction("ru.obledor.parkodvor.CALL_$name")

    /**
     * Sends the action to the already running service with start id 2, the way a notification
     * button or the screen would reach it.
     */
    private fun ServiceController<CallService>.act(name: String) = withIntent(action(name)).startCommand(0, 2)

    private fun bobSends(callId: Long, kind: String, payload: String) =
        bob.request("POST", "/api/calls/$callId/signals", JSONObject().put("kind", kind).put("payload", JSONObject(payload)))

    /**
     * Bob's view of the call: the call object with its status, and the signals array.
     */
    private fun bobSees(callId: Long) = bob.request("GET", "/api/calls/$callId") as JSONObject

    /**
     * Reads a private field by reflection; it breaks if the field is renamed.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Presses the Compose button that shows [label]. */
    private fun click(view: View, label: String): Boolean {
        // Collects the Text of a node and of all its descendants, so a button whose label sits in
        // a child Text node still matches.
        fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        // Depth-first search that returns the first node with an OnClick action whose subtree
        // shows the label.
        fun find(n: SemanticsNode): SemanticsNode? = if (SemanticsActions.OnClick in n.config && label in texts(n)) n else n.children.firstNotNullOfOrNull(::find)
        // On a Compose root, the click action is invoked directly and its Boolean returned; the !!
        // calls fail the test when no such button exists.
        if (view is RootForTest) return find(view.semanticsOwner.unmergedRootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!()
        // For other views, the search recurses into the children until some Compose root handles
        // the click, and returns false when none does.
        return view is ViewGroup && (0 until view.childCount).any { click(view.getChildAt(it), label) }
    }

    @Test fun callConnectsAndNotificationControlsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The model comes from MainActivity's ViewModelProvider, so the pairing shows up on the
        // screen the test then presses.
        val pairId = pair(ViewModelProvider(main)[AppModel::class.java])
        val audio = app.getSystemService(AudioManager::class.java)
        // A built-in speaker is listed as available, so the SPEAKER action has a device to select.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_SPEAKER).build()))
        // Call is only pressed once the pair screen shows the pending meeting.
        await { compose.waitForIdle(); "Встреча: pending" in composeTexts(main.window.decorView) }
        click(main.window.decorView, "Позвонить")
        // The Call button on MainActivity opens CallActivity, and that intent must carry the pair
        // id.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(pairId, opened.getLongExtra("pair_id", 0L))
        // Pressing Call on CallActivity starts CallService, whose intent the next line picks up.
        click(Robolectric.buildActivity(CallActivity::class.java, opened).setup().get().window.decorView, "Позвонить")
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { state.status == "ringing" }
        val callId = state.callId
        // Bob answers only after the server shows the call ringing with the app's offer stored.
        until { bobSees(callId).let { it.getJSONObject("call").text("status") == "ringing" && it.getJSONArray("signals").objects().any { s -> s.text("kind") == "offer" } } }
        // A minimal SDP answer from bob moves the call to connected.
        bobSends(callId, "answer", """{"sdp":"v=0\r\n"}""")
        until { state.status == "connected" }
        assertEquals("Идёт разговор", shown.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // No communication device is chosen until SPEAKER is pressed.
        assertNull(audio.communicationDevice)
        service.act("MUTE")
        assertTrue(state.muted)
        // MUTE disables the local audio track, not just the flag in the state.
        assertFalse((service.get().field("audioTrack") as AudioTrack).enabled())
        service.act("SPEAKER")
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        // Hang-up is done the way the notification would do it: the saved intent of its hang-up
        // PendingIntent is delivered with start id 3.
        val hangUp = shown.single().extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)
        service.withIntent(shadowOf(hangUp).savedIntent).startCommand(0, 3)
        // Ending removes the notification and marks the call ended on the server.
        until { shown.isEmpty() && bobSees(callId).getJSONObject("call").text("status") == "ended" }
        assertEquals("ended", state.status)
    }

    @Test fun incomingCallIsAcceptedOrDeclined() {
        val pairId = pair()
        /** Bob calls; the screen opened for his call gets [button] pressed, and its intent runs as CallService. */
        fun incoming(button: String, offer: Boolean): Long {
            // Bob creates the call, so it is an incoming call for "me".
            val callId = (bob.request("POST", "/api/calls", JSONObject().put("pair_id", pairId)) as JSONObject).getLong("call_id")
            // Only the call that will be accepted gets an offer to answer; the declined one needs
            // none.
            if (offer) bobSends(callId, "offer", """{"sdp":"v=0\r\n"}""")
            // The call_id extra opens the screen for bob's call rather than for a new outgoing
            // one.
            val screen = Robolectric.buildActivity(CallActivity::class.java, intent(CallActivity::class.java, pairId, tag).putExtra("call_id", callId)).setup().get()
            await { true }
            click(screen.window.decorView, button)
            // The button press started a service intent; running it here makes the press take
            // effect.
            Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            return callId
        }
        val accepted = incoming("Принять", true)
        until { state.status == "connected" }
        assertTrue(bobSees(accepted).getJSONArray("signals").objects().any { it.text("kind") == "answer" })
        // Bob ends the first call, and the app must see it ended before the second incoming call
        // starts.
        bob.request("POST", "/api/calls/$accepted/action", JSONObject().put("action", "end"))
        until { state.status == "ended" }
        val declined = incoming("Отклонить", false)
        until { state.status == "declined" }
        assertEquals("declined", bobSees(declined).getJSONObject("call").text("status"))
    }

    @Test fun busyPeerGivesBusy() {
        val pairId = pair()
        // Bob's call is already open for the pair, so the app's own call finds the other side
        // busy.
        bob.request("POST", "/api/calls", JSONObject().put("pair_id", pairId))
        call(pairId)
        until { state.status == "busy" }
        assertEquals("Собеседник уже разговаривает.", state.error)
        // A busy result leaves no notification behind.
        assertTrue(shown.isEmpty())
    }

    @Test fun endingWhilePreparingStopsTheService() {
        val service = call(pair())
        // Called directly, without idling the looper, so END arrives before any server reply.
        service.get().onStartCommand(action("END"), 0, 2) // the server has not given a call id yet
        assertEquals("ended", state.status)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shown.isEmpty())
        service.destroy() // as the system does after stopSelf
    }

    @Test fun wrongAccountOrNoMicrophoneStopsTheCall() {
        val pairId = pair()
        // No until is needed: a tag that is not the stored account fails the call at once.
        call(pairId, bob.tag)
        assertEquals("failed", state.status)
        // Resets the state between the two halves so the second "failed" comes from the missing
        // microphone.
        CallStateHolder.updates.value = CallState()
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        call(pairId)
        assertEquals("failed", state.status)
        assertTrue(shown.isEmpty())
        // The call screen finishes itself for another account's tag.
        assertTrue(screen(pairId, bob.tag).isFinishing)
        val open = screen(pairId, tag)
        // The session is cleared after the screen opened, so pressing Call finds no account,
        // finishes the screen and starts no service.
        SessionVault(app).clear()
        click(open.window.decorView, "Позвонить")
        assertTrue(open.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun candidatesWaitSignalsRetryOnceNoneAfterEnd() {
        val service = call(pair())
        until { state.status == "ringing" }
        // A candidate that arrives before the answer is held in pendingCandidates, as the next
        // wait checks.
        bobSends(state.callId, "ice", """{"sdpMid":"0","sdpMLineIndex":0,"candidate":"candidate:1"}""")
        until { (service.get().field("pendingCandidates") as List<*>).size == 1 }
        bobSends(state.callId, "answer", """{"sdp":"v=0\r\n"}""")
        // After the answer, the held candidate reaches the peer connection's remoteCandidates.
        until { (service.get().field("peerConnection").field("remoteCandidates") as List<*>).size == 1 }
        // Now a server fails every signal with 503 and keeps the call accepted.
        val posts = AtomicInteger()
        // Port 0 takes a free port. A GET reports the call as accepted with no signals, and every
        // other request gets 503.
        val failing = HttpServer.create(InetSocketAddress(0), 0).apply {
            createContext("/") { x ->
                val get = x.requestMethod == "GET"
                // Counts every request whose path ends in "signals", so each attempt to post a
                // local candidate adds one.
                if (x.requestURI.path.endsWith("signals")) posts.incrementAndGet()
                val body = (if (get) """{"call":{"id":0,"status":"accepted"},"signals":[]}""" else "{}").toByteArray()
                x.sendResponseHeaders(if (get) 200 else 503, body.size.toLong()); x.responseBody.use { it.write(body) }
            }
            start()
        }
        // The app's HTTP client is pointed at the failing server through this system property from
        // now on.
        System.setProperty("parkodvor.server", "http://127.0.0.1:${failing.address.port}")
        // A fresh observer on the service stands in for the peer connection reporting a local
        // candidate.
        val observer = PeerConnectionObserver(service.get())
        val candidate = IceCandidate("0", 0, "candidate:2")
        observer.onIceCandidate(candidate)
        // Two posts are the first attempt plus one retry after the 503; the test name says the
        // retry happens once.
        until { posts.get() == 2 }
        service.act("END")
        // A candidate reported after END must not be posted.
        observer.onIceCandidate(candidate)
        // No post within 300 ms after the end.
        assertTrue(runCatching { await(300) { posts.get() > 2 } }.isFailure)
        failing.stop(0)
    }
}
