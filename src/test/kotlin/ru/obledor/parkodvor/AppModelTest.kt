package ru.obledor.parkodvor

import android.net.Uri
import java.io.File
import java.net.URL
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obledor.parkodvor.server.StubServer

/** AppModel as the app drives it, against the server replacement on loopback. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { server = startServer() }
    @After fun stop() = server.stop()

    private fun signedUp() = AppModel(app).apply { run { authenticate("register", "anna", "password-anna", "Анна", "") } }
    private fun AppModel.refreshed() = apply { refresh(); await { !refreshing } }
    private fun AppModel.listings() = yard.getJSONArray("listings").objects()
    private fun Peer.post(path: String, body: JSONObject? = null) = request("POST", path, body) as JSONObject
    /** Anna and a Peer in the same community. */
    private fun neighbours(): Pair<AppModel, Peer> {
        val m = signedUp(); m.run { join(1) }
        return m to Peer(server, "boris").apply { post("/api/communities/1/join") }
    }

    @Test fun signUpSignInRecoverAndStoredSession() {
        val m = AppModel(app)
        m.run { authenticate("register", " anna ", "password-anna", " Анна ", "") }
        val codes = m.recoveryCodes
        assertEquals(10, codes.size)
        assertEquals(m.profile.getString("public_id"), m.vault.read().getString("account_tag"))
        assertEquals("anna", m.vault.read().getString("username"))
        assertEquals("Анна", m.profile.getString("name"))
        assertEquals("anna", m.settings.getString("username"))
        m.acknowledgeCodes()
        assertTrue(m.recoveryCodes.isEmpty())
        m.run { logout() }
        assertFalse(m.signedIn)
        assertEquals(0, m.vault.read().length())
        assertEquals(0, m.profile.length())
        m.run { authenticate("login", "anna", "password-wrong", "", "") }
        assertEquals("Неверный логин или пароль", m.error)
        assertFalse(m.signedIn)
        m.run { authenticate("login", "anna", "password-anna", "", "") }
        assertTrue(m.signedIn)
        assertNull(m.error)
        // A stored session loads the snapshot as soon as the model is created.
        val started = AppModel(app)
        await { started.lastUpdated > 0 }
        assertEquals("Анна", started.profile.getString("name"))
        m.run { logout() }
        m.run { authenticate("recover", "anna", "", "", " ${codes[0].lowercase()} ") }
        assertTrue(m.signedIn)
        assertEquals(m.profile.getString("public_id"), m.vault.read().getString("account_tag"))
        m.run { logout() }
        m.run { authenticate("recover", "anna", "", "", codes[0]) }
        assertEquals("Неверный или уже использованный код восстановления", m.error)
        assertFalse(m.signedIn)
    }

    @Test fun expiredTokenSignsOutOnRefresh() {
        val m = signedUp()
        server.expireSessions("anna")
        m.refreshed()
        assertFalse(m.signedIn)
        assertEquals("Сессия истекла. Войдите снова.", m.error)
        assertEquals(0, m.vault.read().length())
        assertEquals(0, m.profile.length())
    }

    @Test fun homeAddressPointAndCommunities() {
        val m = signedUp()
        val found = runBlocking { m.suggestAddress("садовая 5", 55.7512, 37.6106) }
        assertEquals("Парковск, ул. Садовая, 5", found.first().getString("label"))
        val spot = runBlocking { m.addressAt(55.7512, 37.6107) }!!
        assertEquals("Парковск, ул. Садовая, 5", spot.getString("label"))
        assertNull(runBlocking { m.addressAt(0.0, 0.0) })
        var done = false
        m.run { setHome(obj("label" to spot.getString("label"), "lat" to 55.7512, "lng" to 37.6107)) { done = true } }
        assertTrue(done)
        assertEquals(spot.getString("label"), m.profile.getJSONObject("house").getString("label"))
        assertEquals(37.6107, m.yard.getDouble("lng"), 0.0)
        m.run { loadCommunities() }
        assertEquals(3, m.communities.size)
        val last = m.communities.last().getLong("id")
        m.run { join(last) }
        assertEquals(last, m.profile.getJSONObject("community").getLong("id"))
        assertEquals("03:00", m.time(0))
    }

    @Test fun listingsCreateWidenCloseDismiss() {
        val (m, boris) = neighbours()
        var done = false
        m.run { createListing(obj("kind" to "offer", "note" to "Уезжаю")) { done = true } }
        val id = m.listings().single().getLong("id")
        assertTrue(done && m.listings().single().getBoolean("mine"))
        val pair = boris.post("/api/listings/$id/respond", obj("minutes" to 7)).getLong("id")
        m.run { widen(id) }
        assertEquals("Оповещены соседи: 1", m.notice)
        assertEquals(pair, m.pairs.single().getLong("id"))
        m.run { closeListing(id) }
        assertTrue(m.listings().isEmpty())
        val other = boris.post("/api/listings", obj("kind" to "request")).getLong("id")
        // A new model with the stored session fills every part of the snapshot.
        val started = AppModel(app)
        await { started.lastUpdated > 0 }
        assertEquals(other, started.listings().single().getLong("id"))
        assertEquals(pair, started.pairs.single().getLong("id"))
        assertEquals("Новый отклик", started.inbox.getJSONArray("items").getJSONObject(0).getString("title"))
        assertEquals(1L, started.profile.getJSONObject("community").getLong("id"))
        assertEquals("anna", started.settings.getString("username"))
        m.refreshed().run { dismissListing(other) }
        assertTrue(m.listings().isEmpty())
    }

    @Test fun pairsRespondActMessageReviewReport() {
        val (m, boris) = neighbours()
        val listing = boris.post("/api/listings", obj("kind" to "offer")).getLong("id")
        m.refreshed().run { respond(listing, 3) }
        val id = m.selectedPair!!.getLong("id")
        assertEquals(1, m.tab)
        assertEquals(3, m.pairs.single().getInt("minutes"))
        boris.post("/api/pairs/$id/action", obj("action" to "confirm"))
        boris.post("/api/deals/$id/messages", obj("body" to "Жду у шлагбаума"))
        m.refreshed()
        assertEquals("confirmed", m.selectedPair!!.getString("status"))
        assertEquals("Жду у шлагбаума", m.messages.single().getString("body"))
        m.run { pairAction("arrived") }
        assertEquals("arrived", m.selectedPair!!.getString("status"))
        m.run { sendMessage(" Я на месте ") {} }
        assertEquals("Я на месте", m.messages.last().getString("body"))
        m.run { pairAction("complete") }
        m.run { review(id, 5, "Спасибо") {} }
        assertEquals("Спасибо за отзыв", m.notice)
        m.run { review(id, 4, "") {} }
        assertEquals("Вы уже оставили отзыв", m.error)
        m.run { report("Перекрыл выезд") {} }
        assertEquals("Сообщение отправлено организатору", m.notice)
        assertNull(m.error)
        m.closePair()
        m.run { openPair(id) }
        assertEquals("completed", m.selectedPair!!.getString("status"))
        assertEquals(2, m.messages.size)
        // A refresh in flight when the pair is closed must not apply its result.
        val updated = m.lastUpdated
        m.refresh(); m.closePair()
        await { !m.refreshing }
        assertNull(m.selectedPair)
        assertEquals(updated, m.lastUpdated)
    }

    @Test fun inboxReadReadAllAndOlderPagesWithoutDuplicates() {
        val (m, boris) = neighbours()
        m.run { createListing(obj("kind" to "offer")) {} }
        val pair = boris.post("/api/listings/${m.listings().single().getLong("id")}/respond").getLong("id")
        boris.post("/api/listings/${boris.post("/api/listings", obj("kind" to "request")).getLong("id")}/widen")
        repeat(23) { boris.post("/api/deals/$pair/messages", obj("body" to "№$it")) }
        val items = m.refreshed().inbox.getJSONArray("items").objects()
        assertEquals(20, items.size)
        m.run { loadOlder() }
        m.run { loadOlder() }
        val all = items + m.olderNotifications
        assertEquals((25L downTo 1L).toList(), all.map { it.getLong("id") })
        m.tab = 1
        m.run { readNotification(all.first { it.getJSONObject("target").getString("kind") == "listing" }) }
        assertEquals(0, m.tab)
        assertNull(m.selectedPair)
        m.run { readNotification(items.first()) }
        assertEquals(pair, m.selectedPair!!.getLong("id"))
        assertEquals(1, m.tab)
        assertEquals(23, m.messages.size)
        assertEquals(23, m.inbox.getInt("unread"))
        m.run { readAll() }
        assertEquals(0, m.inbox.getInt("unread"))
        assertTrue(m.olderNotifications.isEmpty())
    }

    @Test fun vehiclesAndObstructionReachingPeer() {
        val m = signedUp()
        val boris = Peer(server, "boris")
        var added = false
        m.run { addVehicle("a123bc 77", "Лада", true) { added = true } }
        val car = m.vehicles.single().getLong("id")
        assertTrue(added)
        assertEquals("A123BC77", m.vehicles.single().getString("plate"))
        m.run { vehicleNotify(car, false) }
        assertFalse(m.vehicles.single().getBoolean("notify"))
        boris.post("/api/vehicles", obj("plate" to "X777XX99"))
        m.run { obstruction("x777xx 99", "Закрыли выезд") {} }
        assertEquals("Владелец получил сигнал", m.notice)
        val got = (boris.request("GET", "/api/mobile/notifications") as JSONObject).getJSONArray("items").getJSONObject(0)
        assertEquals("Номер X777XX99: Закрыли выезд", got.getString("body"))
        m.run { parked(55.75, 37.61) }
        assertEquals(37.61, m.profile.getJSONObject("parked").getDouble("lng"), 0.0)
        m.run { parked(clear = true) }
        assertTrue(m.profile.isNull("parked"))
        m.run { deleteVehicle(car) }
        assertTrue(m.vehicles.isEmpty())
    }

    @Test fun profileSettingsAndUploads() {
        val m = signedUp()
        var named = false
        m.run { setName("  Анна К. ") { named = true } }
        assertTrue(named)
        assertEquals("Анна К.", m.profile.getString("name"))
        assertTrue(m.profile.getBoolean("notify"))
        val file = File(app.cacheDir, "car.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        m.run { setAvatar(Uri.fromFile(file)) }
        assertEquals(listOf<Byte>(1, 2, 3), URL(m.profile.getString("avatar")).readBytes().toList())
        var photo: JSONObject? = null
        m.run { uploadPhoto(Uri.fromFile(file)) { photo = it } }
        assertEquals(listOf<Byte>(1, 2, 3), URL(photo!!.getString("url")).readBytes().toList())
        m.run { subscription(obj("listings" to true)) }
        assertTrue(m.settings.getJSONObject("subscription").getBoolean("listings"))
        m.run { mute(2) }
        assertTrue(m.settings.getLong("muted_until") > System.currentTimeMillis() / 1000)
        m.run { setTelegram(true) }
        assertTrue(m.settings.getBoolean("telegram_enabled"))
        m.changeTheme("dark")
        assertEquals("dark", AppModel(app).theme)
    }

    @Test fun securitySessionsPasswordAndDelete() {
        val m = signedUp()
        val boris = Peer(server, "boris")
        boris.post("/api/mobile/auth/login", obj("username" to "anna", "password" to "password-anna"))
        m.run { loadSessions() }
        assertEquals(2, m.sessions.size)
        m.run { revokeOthers("wrong") {} }
        assertEquals("Неверный пароль", m.error)
        var done = false
        m.run { revokeOthers("password-anna") { done = true } }
        assertTrue(done && m.sessions.single().getBoolean("current"))
        val token = m.vault.read().getString("token")
        m.run { changePassword("password-anna", "new-password-12") {} }
        assertEquals(10, m.recoveryCodes.size)
        assertTrue(token != m.vault.read().getString("token"))
        m.refreshed()
        assertTrue(m.signedIn)
        assertNull(m.error)
        m.run { deleteAccount("new-password-12") }
        assertFalse(m.signedIn)
        assertEquals(0, m.vault.read().length())
        val login = boris.post("/api/mobile/auth/login", obj("username" to "anna", "password" to "new-password-12"))
        assertEquals("Неверный логин или пароль", login.getString("error"))
    }

    @Test fun externalMapStartsGeoIntentOrSaysNoApp() {
        val m = AppModel(app)
        m.openExternalMap(55.75, 37.61)
        assertEquals("geo:55.75,37.61?q=55.75,37.61", shadowOf(app).nextStartedActivity.dataString)
        assertNull(m.error)
        shadowOf(app).checkActivities(true)
        m.openExternalMap(55.75, 37.61)
        assertEquals("Установите Яндекс Карты, 2ГИС или другое приложение карт для маршрута", m.error)
    }

    @Test fun departureTodayOrTomorrowAndHm() {
        val now = ZonedDateTime.of(2024, 3, 30, 8, 30, 40, 0, ZoneId.of("Europe/Moscow"))
        assertEquals(now.withSecond(0), nextDeparture(8, 30, now))
        assertEquals(now.withSecond(0).withMinute(29).plusDays(1), nextDeparture(8, 29, now))
        assertThrows(IllegalArgumentException::class.java) { nextDeparture(24, 0, now) }
        assertEquals(hm(0, TimeZone.getDefault().id), hm(0, " "))
    }
}
