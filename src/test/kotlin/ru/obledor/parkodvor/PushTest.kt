/*
 * Tests push registration and the handling of incoming pushes under Robolectric against the server
 * replacement. It covers sign-up through AppModel, the PushRegistration worker run as unique work,
 * PushService turning data messages into notifications and PushEvents signals, and PushGuard's
 * rules for accepting a message. Each test gets a fresh server from start(). FirebaseApp is
 * initialised only where a test needs Firebase present, so the tests without it see the
 * not-connected status. work() waits until the single registration work has finished or has been
 * retried at least once, and tests read the outcome from there.
 */
package ru.obledor.parkodvor

import android.Manifest
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obledor.parkodvor.server.StubServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in start() before each test and stopped in stop().
     */
    private lateinit var server: StubServer

    @Before fun start() {
        // Robolectric's network is connected but not validated, which WorkManager's CONNECTED needs (API 26+).
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network.getNetworkCapabilities(network.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        server = startServer()
    }

    /**
     * workerRegistersRetriesOnServerErrorStopsOn401 has already stopped the server, and a second
     * stop must not fail the test.
     */
    @After fun stop() { runCatching { server.stop() } }

    /**
     * Registers the account with the password "password-<name>" and returns the model that now
     * holds its session.
     */
    private fun signUp(name: String) = AppModel(app).apply { run { authenticate("register", name, "password-$name", name, "") } }

    /**
     * The unique work that PushRegistration.enqueue uses; get() blocks until WorkManager answers.
     */
    private fun works() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("parkodvor.push-registration").get()

    /** The registration as PushRegistration.enqueue left it: finished, or waiting to retry. */
    private fun work(): WorkInfo {
        lateinit var info: WorkInfo
        // The state is re-read on every poll. ENQUEUED with runAttemptCount 0 means the work has
        // not run yet, so the wait goes on. ENQUEUED after an attempt means the worker asked to
        // retry.
        await { info = works().single(); info.state.isFinished || info.state == ENQUEUED && info.runAttemptCount > 0 }
        return info
    }

    @Test fun signingInRegistersTheDevice() {
        FirebaseApp.initializeApp(app)
        val model = signUp("anna")
        await { model.pushStatus == "Устройство подключено к push-уведомлениям" }
        // The server stores the installation id kept in the vault, and it has exactly one device
        // for the account.
        assertEquals(model.vault.installationId(), server.devices("anna").single().getString("installation_id"))
    }

    @Test fun pushStatusWithoutFirebaseOrFcm() {
        val model = signUp("boris")
        // Without FirebaseApp, signing up reports the not-connected status and enqueues no
        // registration work.
        assertEquals("Push пока не подключён. События доступны в приложении.", model.pushStatus)
        assertTrue(works().isEmpty())
        FirebaseApp.initializeApp(app)
        // The server now offers only "apns", so the worker succeeds but registers no device.
        server.pushProviders = listOf("apns")
        model.registerPush()
        await { model.pushStatus == "Сервер push-уведомлений пока не подключён" }
        assertEquals(SUCCEEDED, work().state)
        assertTrue(server.devices("boris").isEmpty())
    }

    @Test fun workerRegistersRetriesOnServerErrorStopsOn401() {
        val peer = Peer(server, "vlad")
        val vault = SessionVault(app)
        // The session is saved directly, as sign-in would save it, so the worker uses the peer's
        // token.
        vault.save(obj("token" to peer.token, "account_tag" to peer.tag))
        FirebaseApp.initializeApp(app)
        PushRegistration.enqueue(app)
        assertEquals(SUCCEEDED, work().state)
        assertEquals(vault.installationId(), server.devices("vlad").single().getString("installation_id"))

        // With the session expired the server answers 401. The work still ends SUCCEEDED after a
        // single attempt instead of retrying.
        server.expireSessions("vlad")
        PushRegistration.enqueue(app)
        work().run { assertEquals(SUCCEEDED, state); assertEquals(1, runAttemptCount) }

        // With the server gone, the request fails and the work goes back to ENQUEUED after one
        // attempt, waiting to retry.
        server.stop()
        PushRegistration.enqueue(app)
        work().run { assertEquals(ENQUEUED, state); assertEquals(1, runAttemptCount) }
    }

    @Test fun pushServicePostsOnlyTheStoredAccountsLiveNotification() {
        val tag = signUp("galya").vault.read().text("account_tag")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        var signals = 0
        // The Unconfined dispatcher runs the collector right where each event is emitted, so the
        // count is current as soon as onMessageReceived returns.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { PushEvents.updates.collect { signals++ } }
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Seconds since the epoch, so expires_at lies ten minutes ahead.
        val now = System.currentTimeMillis() / 1_000
        val valid = mapOf("account_tag" to tag, "notification_id" to "7", "expires_at" to "${now + 600}", "category" to "pair", "target_kind" to "pair", "target_id" to "3")
        service.onMessageReceived(RemoteMessage(valid)) // without POST_NOTIFICATIONS: signalled, not posted
        assertTrue(manager.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(RemoteMessage(valid))
        // Three rejected variants: already expired, another account, and no notification id. None
        // of them signals or posts, which keeps signals at 2 from the two valid messages.
        listOf(valid + ("expires_at" to "${now - 1}"), valid + ("account_tag" to "someone-else"), valid - "notification_id")
            .forEach { service.onMessageReceived(RemoteMessage(it)) }
        collector.cancel()
        assertEquals(2, signals)
        val posted = manager.allNotifications.single()
        // The category "pair" puts the notification on the "pairs" channel.
        assertEquals("pairs", posted.channelId)
        // Tapping the notification opens MainActivity with the account and the message's target
        // copied into its extras.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(tag, intent.getStringExtra("account_tag"))
        assertEquals(7L, intent.getLongExtra("notification_id", 0))
        assertEquals("pair", intent.getStringExtra("target_kind"))
        assertEquals(3L, intent.getLongExtra("target_id", 0))
    }

    @Test fun pushGuardRules() {
        val ok = mapOf("account_tag" to "a", "expires_at" to "101", "notification_id" to "5")
        // expires_at must lie strictly after now: 101 is accepted at 100 and rejected at 101.
        assertTrue(PushGuard.accept(ok, "a", 100))
        assertFalse(PushGuard.accept(ok, "a", 101)) // expiring now
        // An empty stored account is rejected even when the message's tag matches it.
        assertFalse(PushGuard.accept(ok + ("account_tag" to ""), "", 100)) // no stored account
        assertFalse(PushGuard.accept(ok + ("expires_at" to "soon"), "a", 0))
        // A notification id of zero, or one that is not a number, is rejected.
        assertFalse(PushGuard.accept(ok + ("notification_id" to "0"), "a", 100))
        assertFalse(PushGuard.accept(ok + ("notification_id" to "x"), "a", 100))
    }
}
