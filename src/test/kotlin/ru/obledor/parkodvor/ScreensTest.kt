/*
 * Drives MainActivity's Compose screens through the compose test rule as a user would, with peer
 * accounts created over HTTP on the server replacement. Rule order makes env start the server
 * before the compose rule launches MainActivity, and stop it afterwards. The helpers find nodes by
 * their visible text. see polls while moving the test clock forward 50 ms at a time, so debounced
 * and delayed UI can appear, and enter signs a peer in and skips the tour so a test starts on the
 * home screen. Map taps are sent as raw touch events at pixel positions computed from the camera.
 */
package ru.obledor.parkodvor

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obledor.parkodvor.server.StubServer
import kotlin.math.pow

/** Screens of MainActivity against the server replacement, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Set by the env rule before the activity starts.
     */
    private lateinit var server: StubServer
    /** Before MainActivity starts: the server. */
    @get:Rule(order = 0) val env = object : ExternalResource() {
        override fun before() { server = startServer() }
        override fun after() { server.stop() }
    }
    /**
     * Order 1 launches the activity only after the server from env exists.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun node(text: String) = compose.onNodeWithText(text)
    /**
     * Returns 0 instead of failing when the text is absent, which see and the await checks rely
     * on.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /** Waits for [text], letting the test clock pass (AddressSearch's debounce runs on it). */
    private fun see(text: String) = await { compose.mainClock.advanceTimeBy(50); count(text) > 0 }
    /**
     * performScrollTo fails for nodes outside a scrollable container; runCatching ignores that and
     * the click goes ahead.
     */
    private fun click(text: String) { node(text).apply { runCatching { performScrollTo() } }.performClick() }
    private fun type(label: String, value: String) { node(label).performTextReplacement(value) }
    /** An account over HTTP, its home on Садовая at [lng] when given. */
    private fun peer(name: String, lng: Double? = null) = Peer(server, name).apply {
        // The label "Садовая <lng>" and latitude 55.751 are fixed, so two peers differ only in
        // longitude.
        if (lng != null) request("POST", "/api/home", obj("label" to "Садовая $lng", "lat" to 55.751, "lng" to lng))
    }
    private fun signIn(name: String, password: String = "password-$name") { type("Логин", name); type("Пароль", password); click("Войти") }
    /**
     * Waits for the first tour page, then skips it, leaving the home screen.
     */
    private fun enter(name: String, lng: Double? = null) = peer(name, lng).also { signIn(name); see("1 из 3"); click("Пропустить") }
    /**
     * Collects every MapView in the view tree, depth-first in child order.
     */
    private fun maps(v: View): List<MapView> = if (v is MapView) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { maps((v as ViewGroup).getChildAt(it)) }

    @Test fun signInShowsServerMessageThenTourPagesAndSkip() {
        peer("anna")
        // A wrong password shows the server's message, and the correct one then leads to the tour.
        signIn("anna", "wrong-password"); see("Неверный логин или пароль")
        type("Пароль", "password-anna"); click("Войти"); see("1 из 3")
        click("Дальше"); see("2 из 3"); see("Меньше кругов по двору")
        click("Назад"); see("1 из 3")
        click("Пропустить"); await { count("1 из 3") == 0 }
        see("Ваш двор начинается с вас")
    }

    @Test fun setupGuideActionsDoTheirPart() {
        val bob = enter("bob")
        see("Настроено: 1 из 3") // notifications are on in Robolectric
        // Typing in the address field brings up matching suggestions from the server.
        click("Выберите свой дом"); type("Адрес", "Садовая"); see("Парковск, ул. Садовая, 3")
        click("Парковск, ул. Садовая, 3"); click("Сохранить дом")
        see("Дом добавлен · можно изменить"); see("Настроено: 2 из 3")
        // The picked label is what the server saved as the account's house.
        assertEquals("Парковск, ул. Садовая, 3", (bob.request("GET", "/api/mobile/snapshot") as JSONObject).getJSONObject("profile").getJSONObject("house").getString("label"))
        click("Добавьте автомобиль"); type("Номер", "А123ВС77"); click("Добавить автомобиль")
        see("В гараже: 1"); see("Настроено: 3 из 3")
        FirebaseApp.initializeApp(compose.activity) // as Firebase's start-up would
        click("Проверьте уведомления"); see("Устройство подключено к push-уведомлениям")
        // The device was registered once for bob.
        assertEquals(1, server.devices("bob").size)
        click("Помощь"); click("Посмотреть введение ещё раз"); see("1 из 3")
        // Pressing through to the third page and choosing setup closes the tour.
        click("Дальше"); click("Дальше"); click("Настроить мой двор"); await { count("3 из 3") == 0 }
    }

    @Test fun addressSearchSkipsShortQueriesAndThePickedLabel() {
        val asked = mutableListOf<String>()
        var picked: JSONObject? = null
        // AddressSearch is given a fake search that records every query and always offers one
        // address.
        compose.activity.setContent { AddressSearch({ asked += it; listOf(obj("label" to "Садовая, 1", "lat" to 55.751, "lng" to 37.609)) }) { picked = it } }
        // Spaces around two letters lead to no search, even after 1000 ms on the test clock.
        type("Адрес", " Са "); compose.mainClock.advanceTimeBy(1000); compose.waitForIdle()
        assertEquals(emptyList<String>(), asked)
        type("Адрес", "Сад"); see("Садовая, 1"); click("Садовая, 1")
        compose.mainClock.advanceTimeBy(1000); compose.waitForIdle()
        // After the pick, the field shows the picked label, and that label is not searched again:
        // only "Сад" was asked.
        assertEquals(listOf("Сад"), asked)
        assertEquals(37.609, picked!!.getDouble("lng"), 0.0)
    }

    @Test fun listingPinTapWithMinutesOpensPair() {
        val olga = peer("olga", 37.6098)
        olga.request("POST", "/api/listings", obj("kind" to "offer"))
        // Both homes share latitude 55.751, so olga's pin lies 0.0008° east of ivan's home.
        enter("ivan", 37.609)
        val map = maps(compose.activity.window.decorView).last()
        var camera: CameraPosition? = null
        // Waits until the camera is centred on ivan's home.
        await { map.getMapAsync { camera = it.cameraPosition }; camera?.target?.longitude == 37.609 }
        // In Web Mercator the world is 256 · 2^zoom pixels wide across 360°, so the pin sits that
        // share of pixels right of centre. At zoom 16 that is 0.0008 / 360 · 16,777,216 ≈ 37.3 px.
        val x = map.width / 2f + ((37.6098 - 37.609) / 360 * 256 * 2.0.pow(camera!!.zoom)).toFloat()
        // A down followed by an up at the same point makes a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, map.height / 2f, 0))
        see("Через сколько минут будете?")
        // Minutes must be between 0 and 60: 61 disables Готово and 60 enables it.
        type("Минуты · от 0 до 60", "61"); node("Готово").assertIsNotEnabled()
        type("Минуты · от 0 до 60", "60"); node("Готово").assertIsEnabled()
        type("Минуты · от 0 до 60", "7"); click("Готово"); see("Встреча: pending")
        // The meeting is reachable again from the list after its screen is closed.
        click("Готово — перейти ко встречам"); see("Встреча №1 · pending"); click("Закрыть встречу"); click("Встреча №1 · pending"); see("Встреча: pending")
        // The server stored the 7 minutes typed.
        assertEquals(7, (olga.request("GET", "/api/pairs/1") as JSONObject).getInt("minutes"))
    }

    @Test fun myLocationReachesOnPoint() {
        enter("lena")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Выберите свой дом")
        // The first of the "my location" buttons on the screen.
        compose.onAllNodesWithContentDescription("Моё местоположение")[0].apply { performScrollTo() }.performClick()
        // A GPS fix close to Садовая arrives after the permission was granted, and the address
        // field then shows the resolved label.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7512; longitude = 37.6106; accuracy = 10f })
        see("Парковск, ул. Садовая, 5")
    }

    @Test fun securityListsSessionsChangesPasswordAndLogoutSignsOut() {
        enter("sveta")
        click("Доступ и безопасность")
        // Waits until each of the two session labels appears exactly once.
        await { listOf("Этот сеанс", "Другой сеанс").all { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().size == 1 } }
        click("Сменить пароль"); type("Действующий пароль", "password-sveta"); type("Новый пароль · от 12 символов", "new-password-12")
        // A password change shows recovery codes, which must be acknowledged before going on.
        click("Подтвердить"); see("Коды восстановления"); click("Я сохранил коды")
        click("Выйти"); see("Войти")
        // After logging out, only the new password signs in.
        signIn("sveta", "new-password-12"); see("Ваш двор начинается с вас")
    }

    @Test fun pushIntentOpensItsPairAndPushEventsRefresh() {
        val olga = peer("olga", 37.6098)
        val kate = peer("kate", 37.609)
        val listing = olga.request("POST", "/api/listings", obj("kind" to "offer")) as JSONObject
        val pair = (kate.request("POST", "/api/listings/${listing.getLong("id")}/respond") as JSONObject).getLong("id")
        // Olga confirms the pair kate responded to, which gives kate a notification.
        olga.request("POST", "/api/pairs/$pair/action", obj("action" to "confirm"))
        // The first item of kate's notifications in her snapshot.
        fun notice() = (kate.request("GET", "/api/mobile/snapshot") as JSONObject).getJSONObject("notifications").getJSONArray("items").getJSONObject(0)
        // The first tour page shows the sign-in finished and kate's session is stored.
        signIn("kate"); see("1 из 3")
        // The extras match what PushService puts into a notification's content intent.
        val intent = Intent(compose.activity, MainActivity::class.java).putExtra("account_tag", kate.tag)
            .putExtra("notification_id", notice().getLong("id")).putExtra("target_kind", "pair").putExtra("target_id", pair)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val model = ViewModelProvider(activity)[AppModel::class.java]
        // Waits until the pair screen shows confirmed and the model is idle, so opening the
        // notification has been handled.
        await { compose.waitForIdle(); "Встреча: confirmed" in composeTexts(activity.window.decorView) && !model.busy && !model.refreshing }
        assertTrue(notice().getBoolean("read"))
        olga.request("POST", "/api/pairs/$pair/action", obj("action" to "complete"))
        // A push event alone makes the open screen refresh and show the completed meeting.
        PushEvents.updates.tryEmit(Unit)
        await { compose.waitForIdle(); "Встреча: completed" in composeTexts(activity.window.decorView) }
    }
}
