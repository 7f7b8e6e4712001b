/*
 * Keeps the signed-in app state from the server as Compose-observable properties and runs every
 * user request through action(), which allows one request at a time, sets busy and turns
 * exceptions into the error text. Most actions end with refreshNow(), which loads the snapshot
 * plus the open pair and its messages, then writes them only if generation is unchanged and the
 * user is still signed in. action(), closePair() and clearSession() increment generation, so
 * results of requests already in flight are dropped. clearSession() wipes stored credentials and
 * all state, and registerPush() hands the push token to registerDevice.
 */
package ru.obledor.parkodvor

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URLEncoder
import kotlinx.coroutines.launch
import ru.obledor.parkodvor.authenticate as authenticateSession
import org.json.JSONArray
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the stored session; its "token" field decides signedIn at startup, and changePassword
     * overwrites it in place.
     */
    val vault = SessionVault(application)
    val api = ParkodvorApi(vault)
    // Bumped on every state change so that results of older requests are discarded.
    internal var generation = 0

    /**
     * Starts true when a non-blank token is stored, and clearSession sets it to false.
     */
    var signedIn by mutableStateOf(
        !vault.read().text("token").isBlank()
    )
        internal set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * Its "community" child supplies the timezone for time() and the community id sent by
     * obstruction().
     */
    var profile by mutableStateOf(JSONObject()); internal set
    var yard by mutableStateOf(JSONObject()); private set
    var inbox by mutableStateOf(JSONObject()); private set
    var settings by mutableStateOf(JSONObject()); private set
    var pairs by mutableStateOf(emptyList<JSONObject>()); private set
    var vehicles by mutableStateOf(emptyList<JSONObject>()); private set
    var communities by mutableStateOf(emptyList<JSONObject>()); private set
    var recoveryCodes by mutableStateOf(emptyList<String>()); internal set
    /**
     * Set to 0 until a snapshot has been applied, and reset to 0 when the session is cleared.
     */
    var lastUpdated by mutableStateOf(0L)
        private set
    /**
     * The pair the user has open; refreshNow replaces it only while the same id is still selected.
     */
    var selectedPair by mutableStateOf<JSONObject?>(null); private set
    var messages by mutableStateOf(emptyList<JSONObject>()); private set
    var pushStatus by mutableStateOf("Уведомления ещё не подключены"); internal set

    /**
     * Passes a null timezone to hm when the profile has no community.
     */
    fun time(timestamp: Long): String = hm(timestamp, profile.child("community")?.text("timezone"))
    var tab by mutableIntStateOf(0)
    var quickAction by mutableStateOf("")
    var profileDestination by mutableStateOf("")
    var skipIntroForSession by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
        private set
    var sessions by mutableStateOf(emptyList<JSONObject>()); private set
    var olderNotifications by mutableStateOf(emptyList<JSONObject>()); private set
    /**
     * The elvis fallback handles a null return, so theme is never null and defaults to "system".
     */
    var theme by mutableStateOf(application.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", "system") ?: "system"); private set

    /**
     * A stored token triggers an immediate snapshot load when the model is created.
     */
    init {
        if (signedIn) refresh()
    }

    /**
     * A call made while busy returns silently, so repeated taps during a request are dropped.
     * generation is bumped before launching, which makes any refreshNow already running discard
     * its results. ApiError messages are shown as they are, and any other exception, including a
     * JSON parse failure, becomes the generic no-connection text.
     */
    fun action(block: suspend () -> Unit) {
        if (busy) return
        generation++
        viewModelScope.launch {
            busy = true
            error = null
            try { block() } catch (exception: Exception) {
                error = if (exception is ApiError) exception.message.orEmpty()
                else "Нет связи с сервером. Проверьте интернет и повторите."
            } finally {
                busy = false
            }
        }
    }

    /**
     * The argument order differs from this method's own: mode moves to the third position, after
     * username and password.
     */
    fun authenticate(mode: String, username: String, password: String, name: String, code: String) = action {
        authenticateSession(username, password, mode, name, code)
    }

    fun acknowledgeCodes() {
        recoveryCodes = emptyList()
    }

    /**
     * The current notify flag is sent together with the trimmed name, so the PATCH carries notify
     * as it is now.
     */
    fun setName(name: String, done: () -> Unit) = action {
        api.call("/api/me", "PATCH", obj("name" to name.trim(), "notify" to profile.optBoolean("notify")))
        refreshNow()
        done()
    }

    /**
     * Passes true to upload, where uploadPhoto passes false, then reloads the snapshot.
     */
    fun setAvatar(uri: Uri) = action {
        api.upload(getApplication<Application>(), uri, true)
        refreshNow()
    }

    /**
     * The upload response goes straight to done, and no snapshot refresh follows.
     */
    fun uploadPhoto(uri: Uri, done: (JSONObject) -> Unit) = action {
        done(api.upload(getApplication<Application>(), uri, false))
    }

    /**
     * Skipped while an action is busy, and it does not bump generation. A 401 clears the whole
     * session, and the error text is still set afterwards.
     */
    fun refresh() {
        if (!signedIn || refreshing || busy) return
        viewModelScope.launch {
            refreshing = true
            try { refreshNow() } catch (error: Exception) {
                if ((error as? ApiError)?.status == 401) clearSession()
                this@AppModel.error = if (error is ApiError) error.message.orEmpty()
                else "Нет связи с сервером. Проверьте интернет и повторите."
            } finally {
                refreshing = false
            }
        }
    }

    /**
     * The generation and selected id are captured before the three sequential requests. For
     * example, if the capture is 4 and closePair raises generation to 5 while the snapshot loads,
     * nothing is written. A missing snapshot key makes getJSONObject or getJSONArray throw before
     * any field changes.
     */
    internal suspend fun refreshNow() {
        val capturedGeneration = generation
        val selectedId = selectedPair?.optLong("id")
        val snapshot = api.get("/api/mobile/snapshot") as JSONObject
        val selected = selectedId?.let { api.get("/api/pairs/$it") as JSONObject }
        val selectedMessages = selectedId?.let { api.list("/api/deals/$it/messages") }
        if (capturedGeneration != generation || !signedIn) return
        profile = snapshot.getJSONObject("profile")
        yard = snapshot.getJSONObject("yard")
        pairs = snapshot.getJSONArray("pairs").objects()
        inbox = snapshot.getJSONObject("notifications")
        vehicles = snapshot.getJSONArray("vehicles").objects()
        settings = snapshot.getJSONObject("settings")
        // If the user closed the pair or opened a different one meanwhile, the fetched pair and
        // messages are discarded.
        if (selectedId != null && selectedPair?.optLong("id") == selectedId) {
            selectedPair = selected
            messages = selectedMessages ?: emptyList()
        }
        lastUpdated = System.currentTimeMillis()
    }

    fun loadCommunities() = action {
        communities = (api.call("/api/communities") as JSONArray).objects()  }
    fun join(id: Long) = action {
        api.post("/api/communities/$id/join"); refreshNow()
    }
    fun setHome(body: JSONObject, done: () -> Unit) = action {
        api.post("/api/home", body); refreshNow(); done()
    }
    fun createListing(body: JSONObject, done: () -> Unit) = action {
        api.post("/api/listings", body); refreshNow(); done()
    }
    fun closeListing(id: Long) = action { api.post("/api/listings/$id/close"); refreshNow() }
    /**
     * The notice shows the server's "reached" count, which is 0 when the field is absent.
     */
    fun widen(id: Long) = action {
        val result = api.post("/api/listings/$id/widen") as JSONObject
        notice = "Оповещены соседи: ${result.optInt("reached")}"
        refreshNow()
    }
    /**
     * The response becomes the selected pair before refreshNow runs, so that refresh also loads
     * this pair and its messages.
     */
    fun respond(id: Long, minutes: Int = 5) = action {
        val result = api.post("/api/listings/$id/respond", obj("minutes" to minutes)) as JSONObject
        selectedPair = result; tab = 1; refreshNow()
    }
    /**
     * Loads only the pair and its messages; the snapshot is not refreshed.
     */
    fun openPair(id: Long) = action {
        selectedPair = api.get("/api/pairs/$id") as JSONObject
        messages = api.list("/api/deals/$id/messages")
        tab = 1
    }
    /**
     * Bumping generation stops a refresh started earlier from writing the snapshot.
     */
    fun closePair() { generation++; selectedPair = null; messages = emptyList() }
    fun pairAction(event: String, minutes: Int? = null, reason: String? = null) = action {
        // With no pair open, the action ends at once, though busy is still toggled.
        val pair = selectedPair ?: return@action
        selectedPair = api.post(
            "/api/pairs/${pair.getLong("id")}/action",
            obj("action" to event, "minutes" to minutes, "reason" to reason)
        ) as JSONObject
        refreshNow()
    }
    /**
     * After posting, the message list is reloaded in full; the snapshot is left alone.
     */
    fun sendMessage(body: String, done: () -> Unit) = action {
        val pair = selectedPair ?: return@action
        api.post("/api/deals/${pair.getLong("id")}/messages", obj("body" to body.trim()))
        messages = api.list("/api/deals/${pair.getLong("id")}/messages")
        done()
    }
    fun readNotification(item: JSONObject) = action {
        api.post("/api/mobile/notifications/${item.getLong("id")}/read")
        val target = item.child("target")
        // A null target gives a null kind, which is not in the list, so the !! is reached only
        // when target exists. A kind of "pair" or "chat" with a positive id opens that pair on tab
        // 1; anything else switches to tab 0.
        if (target?.text("kind") in listOf("pair", "chat") && target!!.optLong("id") > 0) {
            selectedPair = api.get("/api/pairs/${target.getLong("id")}") as JSONObject
            messages = api.list("/api/deals/${target.getLong("id")}/messages")
            tab = 1
        } else tab = 0
        refreshNow()
    }
    fun addVehicle(plate: String, model: String, notify: Boolean, done: () -> Unit) = action {
        // This path always sends own_vehicle as true.
        api.post("/api/vehicles", obj("plate" to plate, "model" to model, "notify" to notify, "own_vehicle" to true))
        refreshNow(); done()
    }
    fun deleteVehicle(id: Long) = action {
        api.call("/api/vehicles/$id", "DELETE"); refreshNow()
    }
    fun vehicleNotify(id: Long, enabled: Boolean) = action {
        api.call("/api/vehicles/$id", "PATCH", obj("notify" to enabled)); refreshNow()
    }
    fun obstruction(plate: String, note: String, done: () -> Unit) = action {
        // community_id is null when the profile has no community.
        val result = api.post("/api/obstruction", obj("plate" to plate, "note" to note, "community_id" to profile.child("community")?.optLong("id"))) as JSONObject
        notice = result.text("message"); done()
    }
    fun subscription(body: JSONObject) = action {
        api.call("/api/subscription", "PUT", body); refreshNow()
    }
    fun setTelegram(enabled: Boolean) = action {
        api.call("/api/mobile/settings", "PATCH", obj("telegram_enabled" to enabled)); refreshNow()
    }
    fun mute(hours: Int) = action {
        api.post("/api/subscription/mute", obj("hours" to hours)); refreshNow()
    }
    fun dismissListing(id: Long) = action { api.post("/api/listings/$id/dismiss"); refreshNow() }

    fun changeTheme(value: String) {
        theme = value
        // The same "appearance" file and "theme" key are read at startup, where the default is
        // "system".
        getApplication<Application>().getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("theme", value).apply()
    }

    /**
     * startActivity from the application context needs FLAG_ACTIVITY_NEW_TASK. With no app
     * handling geo: URIs the call throws, and the catch turns that into the error text.
     */
    fun openExternalMap(lat: Double, lng: Double) {
        try {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            error = "Установите Яндекс Карты, 2ГИС или другое приложение карт для маршрута"
        }
    }

    suspend fun suggestAddress(query: String, lat: Double, lng: Double): List<JSONObject> {
        // The query is URL-encoded; the coordinates are inserted with Kotlin's default Double
        // formatting.
        val response = api.get("/api/geo/suggest?q=${URLEncoder.encode(query, "UTF-8")}&lat=$lat&lng=$lng") as JSONObject
        // A missing "items" array yields an empty list.
        return response.optJSONArray("items")?.objects().orEmpty()
    }

    suspend fun addressAt(lat: Double, lng: Double): JSONObject? {
        val response = api.get("/api/geo/locate?lat=$lat&lng=$lng") as JSONObject
        // Returns null when the response has no "address" object.
        return response.child("address")
    }

    fun loadSessions() = action {
        val response = api.get("/api/mobile/sessions") as JSONObject
        sessions = response.getJSONArray("items").objects()
    }

    fun revokeOthers(password: String, done: () -> Unit) = action {
        // This installation's id is sent along with the password, and the session list is reloaded
        // afterwards.
        api.post("/api/mobile/sessions/revoke-others", obj("password" to password, "installation_id" to vault.installationId()))
        val response = api.get("/api/mobile/sessions") as JSONObject
        sessions = response.getJSONArray("items").objects()
        notice = "Другие сеансы завершены"; done()
    }

    fun changePassword(password: String, newPassword: String, done: () -> Unit) = action {
        val response = api.post("/api/mobile/auth/password", obj("password" to password, "new_password" to newPassword, "installation_id" to vault.installationId())) as JSONObject
        // Only the token field of the stored session is replaced; other stored fields are kept.
        vault.save(vault.read().apply { put("token", response.getString("token")) })
        val codes = response.getJSONArray("recovery_codes")
        // The codes stay in recoveryCodes until acknowledgeCodes() or clearSession() empties them.
        recoveryCodes = List(codes.length()) { codes.getString(it) }
        done(); registerPush()
    }

    fun deleteAccount(password: String) = action {
        // The confirmation value is a fixed literal that the user does not enter.
        api.post("/api/mobile/account/delete", obj("password" to password, "confirmation" to "DELETE"))
        clearSession()
    }

    fun readAll() = action {
        // Pages loaded earlier are dropped so read state comes only from the refreshed inbox.
        api.post("/api/mobile/notifications/read-all"); olderNotifications = emptyList(); refreshNow()
    }

    fun loadOlder() = action {
        // The cursor is the last item of the inbox items followed by the older pages; with both
        // empty, nothing is requested.
        val oldest = (inbox.optJSONArray("items")?.objects().orEmpty() + olderNotifications).lastOrNull() ?: return@action
        val response = api.get("/api/mobile/notifications?before_id=${oldest.optLong("id")}") as JSONObject
        val older = response.optJSONArray("items")?.objects().orEmpty()
        val seen = HashSet<Long>()
        // seen.add returns false for repeated ids, so the first occurrence wins. For example,
        // older [7, 6] plus a response of [6, 5] gives [7, 6, 5].
        olderNotifications = (olderNotifications + older).filter { seen.add(it.optLong("id")) }
    }

    fun review(pairId: Long, rating: Int, body: String, done: () -> Unit) = action {
        api.post("/api/deals/$pairId/review", obj("score" to rating, "body" to body))
        notice = "Спасибо за отзыв"; refreshNow(); done()
    }
    /**
     * Both coordinates are sent as null when only clear is set.
     */
    fun parked(lat: Double? = null, lng: Double? = null, clear: Boolean = false) = action {
        api.post("/api/parked", obj("lat" to lat, "lng" to lng, "clear" to clear)); refreshNow()
    }
    fun report(body: String, done: () -> Unit) = action {
        // deal_id is null when no pair is open.
        api.post("/api/reports", obj("body" to body, "deal_id" to selectedPair?.optLong("id")))
        notice = "Сообщение отправлено организатору"; done()
    }
    fun logout() = action {
        // Failures here are swallowed, so the local session is cleared even if the server cannot
        // be reached.
        try { api.call("/api/mobile/devices/${vault.installationId()}", "DELETE") } catch (_: Exception) {}
        try { api.post("/api/logout") } catch (_: Exception) {}
        clearSession()
    }

    private fun clearSession() {
        // Bumped first so that refreshes and push callbacks already in flight discard their
        // results.
        generation++
        vault.clear()
        // A new installation id follows, so the next sign-in registers as a different device.
        vault.rotateInstallation()
        signedIn = false
        profile = JSONObject(); yard = JSONObject(); inbox = JSONObject()
        pairs = emptyList(); vehicles = emptyList(); settings = JSONObject()
        selectedPair = null; messages = emptyList(); recoveryCodes = emptyList()
        lastUpdated = 0; olderNotifications = emptyList(); sessions = emptyList()
        pushStatus = "Уведомления ещё не подключены"
        (getApplication<Application>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    /**
     * Does nothing while signed out. Without an initialised Firebase app, it only sets a status
     * message.
     */
    fun registerPush() {
        if (!signedIn) return
        if (FirebaseApp.getApps(getApplication<Application>()).isEmpty()) {
            pushStatus = "Push пока не подключён. События доступны в приложении."
            return
        }
        PushRegistration.enqueue(getApplication<Application>())
        // Captured so that a token arriving after any later action, closePair or sign-out is
        // ignored.
        val capturedGeneration = generation
        val messaging = FirebaseMessaging.getInstance()
        messaging.isAutoInitEnabled = true
        messaging.token
            .addOnSuccessListener { value -> registerPushResult(capturedGeneration, value) }
            .addOnFailureListener {
                pushStatus = "Не удалось получить push-токен. Нужны сервисы Google Play."
            }
    }

    /**
     * Because every action() bumps generation, a token that arrives after the user starts any
     * request is dropped.
     */
    private fun registerPushResult(capturedGeneration: Int, value: String) {
        // registerDevice reports the upload's outcome in pushStatus.
        if (capturedGeneration != generation || !signedIn) return
        viewModelScope.launch { registerDevice(value) }
    }
}
