// Stand-in for Parkodvor's backend, which can't be had (used by the tests and the start command): the in-memory state and the rules of every endpoint.
package ru.obledor.parkodvor.server

import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

private const val SESSION_SECONDS = 30 * 86_400L
private const val PAGE = 20
private const val RECOVERY_CODES = 10
/** A call nobody accepted within this many seconds becomes "missed". */
private const val RING_SECONDS = 60L
/** An accepted or connected call that neither side has touched for this many seconds becomes "failed". */
private const val IDLE_SECONDS = 60L
private const val EXPIRED = "Сессия истекла. Войдите снова."
private const val DELETED_NAME = "Удалённый участник"
private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val FINAL_PAIR = setOf("completed", "cancelled")
private val ACTIVE_CALL = setOf("ringing", "accepted", "connected")
private val FINAL_CALL = setOf("ended", "declined", "failed", "missed")

private fun bad(message: String): Nothing = throw StubError(400, message)
private fun forbidden(message: String): Nothing = throw StubError(403, message)
private fun notFound(message: String): Nothing = throw StubError(404, message)
private fun conflict(message: String): Nothing = throw StubError(409, message)

private fun now(): Long = System.currentTimeMillis() / 1000

// ---- reading request JSON: absent and JSON null read as null ----

private fun JSONObject.str(key: String): String? = if (isNull(key)) null else opt(key)?.toString()

private fun JSONObject.number(key: String): Double? {
    val value = if (isNull(key)) null else opt(key)
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
    return number?.takeIf { it.isFinite() }
}

private fun JSONObject.whole(key: String): Long? {
    val number = number(key) ?: return null
    if (number != Math.floor(number) || number < -9.0e15 || number > 9.0e15) return null
    return number.toLong()
}

private fun JSONObject.integer(key: String): Int? = whole(key)?.takeIf { it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt()

private fun JSONObject.flag(key: String): Boolean? = when (val value = if (isNull(key)) null else opt(key)) {
    is Boolean -> value
    is String -> value.trim().lowercase().toBooleanStrictOrNull()
    else -> null
}

private fun present(body: JSONObject, key: String) = !body.isNull(key)

private fun array(items: Iterable<Any?>): JSONArray = JSONArray().also { out -> items.forEach { out.put(it ?: JSONObject.NULL) } }

private fun latitude(body: JSONObject, key: String = "lat"): Double =
    body.number(key)?.takeIf { it in -90.0..90.0 } ?: bad("Укажите широту числом от -90 до 90")

private fun longitude(body: JSONObject, key: String = "lng"): Double =
    body.number(key)?.takeIf { it in -180.0..180.0 } ?: bad("Укажите долготу числом от -180 до 180")

private fun normalizePlate(text: String?): String = text.orEmpty().filterNot { it.isWhitespace() }.uppercase()

private fun normalizeCode(text: String?): String = text.orEmpty().filterNot { it.isWhitespace() || it == '-' }.uppercase()

/**
 * All state and rules. Not thread-safe by itself: StubServer calls every member while holding
 * this object's monitor.
 */
internal class ServerState(private val baseUrl: String, private val addresses: List<GeoAddress>) {
    private class Point(val lat: Double, val lng: Double)

    private class Place(val label: String, val lat: Double, val lng: Double)

    private class Account(val id: Long, val publicId: String, val username: String, var name: String) {
        var salt = ByteArray(0)
        var passwordHash = ByteArray(0)
        /** Unused recovery codes, normalised (upper case, no dashes or spaces). */
        val codes = HashSet<String>()
        var notify = true
        var avatarId: Long? = null
        var parked: Point? = null
        var communityId: Long? = null
        var house: Place? = null
        var telegramEnabled = false
        var subscription = JSONObject()
        var mutedUntil = 0L
    }

    private class Session(
        val id: Long, val accountId: Long, val token: String, val installationId: String,
        val createdAt: Long, var expiresAt: Long,
    ) {
        var revoked = false
        fun active(now: Long) = !revoked && expiresAt > now
    }

    private class Community(val id: Long, val name: String, val timezone: String, val lat: Double, val lng: Double)

    private class Listing(
        val id: Long, val authorId: Long, val communityId: Long, val kind: String,
        val lat: Double, val lng: Double, val minutes: Int, val note: String, val createdAt: Long,
    ) {
        var status = "open"
        val dismissedBy = HashSet<Long>()
    }

    /** A pair ("deal" in the message and review paths): the listing's author is the owner. */
    private class Deal(
        val id: Long, val listingId: Long, val ownerId: Long, val responderId: Long, val kind: String,
        val lat: Double, val lng: Double, var minutes: Int, val createdAt: Long,
    ) {
        var status = "pending"
        var reason: String? = null
        fun has(accountId: Long) = accountId == ownerId || accountId == responderId
        fun other(accountId: Long) = if (accountId == ownerId) responderId else ownerId
    }

    private class ChatMessage(val id: Long, val dealId: Long, val authorId: Long, val body: String, val createdAt: Long)

    private class Review(val id: Long, val dealId: Long, val authorId: Long, val score: Int, val body: String, val createdAt: Long)

    private class Report(val id: Long, val authorId: Long, val dealId: Long?, val body: String, val createdAt: Long)

    private class Notice(
        val id: Long, val accountId: Long, val kind: String, val title: String, val body: String,
        val targetKind: String, val targetId: Long, val createdAt: Long,
    ) {
        var read = false
    }

    private class Vehicle(val id: Long, val ownerId: Long, val plate: String, val model: String, var notify: Boolean, val ownVehicle: Boolean)

    private class Media(val id: Long, val ownerId: Long, val contentType: String, val bytes: ByteArray)

    private class Device(
        val installationId: String, val accountId: Long, val provider: String, val platform: String,
        val token: String, val createdAt: Long, val updatedAt: Long,
    )

    private class CallRecord(val id: Long, val pairId: Long, val callerId: Long, val calleeId: Long, val createdAt: Long) {
        var status = "ringing"
        var lastActivity = createdAt
        /** Per participant: the id of the last signal handed to them. */
        val delivered = HashMap<Long, Long>()
        fun has(accountId: Long) = accountId == callerId || accountId == calleeId
    }

    private class Signal(val id: Long, val callId: Long, val senderId: Long, val kind: String, val payload: JSONObject, val clientKey: String?)

    private class Caller(val account: Account, val session: Session)

    private class Route(val method: String, val parts: List<String>, val handler: (StubRequest, List<String>) -> Any)

    var pushProviders: List<String> = listOf("fcm")

    private val random = SecureRandom()
    private val iceCredential = randomHex(16)
    private val counters = HashMap<String, Long>()
    private val accounts = LinkedHashMap<Long, Account>()
    private val sessions = LinkedHashMap<Long, Session>()
    private val sessionsByToken = HashMap<String, Session>()
    private val communities = LinkedHashMap<Long, Community>()
    private val listings = LinkedHashMap<Long, Listing>()
    private val deals = LinkedHashMap<Long, Deal>()
    private val messages = ArrayList<ChatMessage>()
    private val reviews = ArrayList<Review>()
    private val reports = ArrayList<Report>()
    private val notices = LinkedHashMap<Long, Notice>()
    private val vehicles = LinkedHashMap<Long, Vehicle>()
    private val media = LinkedHashMap<Long, Media>()
    private val devices = LinkedHashMap<String, Device>()
    private val calls = LinkedHashMap<Long, CallRecord>()
    private val signals = ArrayList<Signal>()
    private val routes = ArrayList<Route>()

    init {
        listOf(
            Triple("Двор на Садовой", 55.7512, 37.6108),
            Triple("ЖК «Берёзовый»", 55.7470, 37.6204),
            Triple("Квартал у парка", 55.7548, 37.6010),
        ).forEach { (name, lat, lng) ->
            val id = nextId("community")
            communities[id] = Community(id, name, "Europe/Moscow", lat, lng)
        }
        authRoutes()
        profileRoutes()
        listingRoutes()
        pairRoutes()
        inboxRoutes()
        vehicleRoutes()
        settingsRoutes()
        geoRoutes()
        deviceRoutes()
        callRoutes()
    }

    // ---- entry points used by StubServer ----

    fun handle(request: StubRequest): StubReply {
        val parts = request.path.trim('/').split('/')
        var knownPath = false
        for (route in routes) {
            val params = match(route.parts, parts) ?: continue
            knownPath = true
            if (route.method != request.method) continue
            // Malformed JSON is refused before anything else, whatever the endpoint reads.
            if (request.body.isNotEmpty() && !request.isMultipart) request.json
            val result = route.handler(request, params)
            return result as? StubReply ?: StubReply.json(result)
        }
        if (knownPath) throw StubError(405, "Метод не поддерживается")
        throw StubError(404, "Не найдено")
    }

    fun devicesOf(username: String): List<JSONObject> {
        val account = findAccount(username) ?: return emptyList()
        return devices.values.filter { it.accountId == account.id }.map { deviceJson(it) }
    }

    fun expireSessions(username: String) {
        val account = findAccount(username) ?: return
        val now = now()
        sessions.values.filter { it.accountId == account.id && it.expiresAt > now }.forEach { it.expiresAt = now }
    }

    // ---- routing ----

    private fun route(method: String, pattern: String, handler: (StubRequest, List<String>) -> Any) {
        routes.add(Route(method, pattern.trim('/').split('/'), handler))
    }

    private fun match(pattern: List<String>, parts: List<String>): List<String>? {
        if (pattern.size != parts.size) return null
        val params = ArrayList<String>()
        for (i in pattern.indices) {
            if (pattern[i].startsWith("{")) {
                if (parts[i].isEmpty()) return null
                params.add(parts[i])
            } else if (pattern[i] != parts[i]) return null
        }
        return params
    }

    // ---- ids, secrets, accounts ----

    private fun nextId(kind: String): Long {
        val next = (counters[kind] ?: 0L) + 1
        counters[kind] = next
        return next
    }

    private fun randomHex(bytes: Int): String {
        val data = ByteArray(bytes)
        random.nextBytes(data)
        return data.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run {
            update(salt)
            digest(password.toByteArray(Charsets.UTF_8))
        }

    private fun setPassword(account: Account, password: String) {
        account.salt = ByteArray(16).also { random.nextBytes(it) }
        account.passwordHash = hash(account.salt, password)
    }

    private fun checkPassword(account: Account, password: String?): Boolean =
        password != null && MessageDigest.isEqual(account.passwordHash, hash(account.salt, password))

    private fun findAccount(username: String?): Account? {
        val wanted = username?.trim()?.lowercase() ?: return null
        if (wanted.isEmpty()) return null
        return accounts.values.firstOrNull { it.username.lowercase() == wanted }
    }

    /** Replaces the account's recovery codes with 10 new ones and returns them as shown to the user. */
    private fun newCodes(account: Account): List<String> {
        account.codes.clear()
        val shown = ArrayList<String>()
        while (shown.size < RECOVERY_CODES) {
            val raw = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
            if (account.codes.add(raw)) shown.add(raw.substring(0, 4) + "-" + raw.substring(4))
        }
        return shown
    }

    private fun openSession(account: Account, installationId: String?): Session {
        val now = now()
        val session = Session(nextId("session"), account.id, randomHex(32), installationId?.trim().orEmpty(), now, now + SESSION_SECONDS)
        sessions[session.id] = session
        sessionsByToken[session.token] = session
        return session
    }

    private fun auth(request: StubRequest): Caller {
        val header = request.authorization?.trim().orEmpty()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        val session = sessionsByToken[token] ?: throw StubError(401, EXPIRED)
        val account = accounts[session.accountId] ?: throw StubError(401, EXPIRED)
        if (!session.active(now())) throw StubError(401, EXPIRED)
        return Caller(account, session)
    }

    private fun nameOf(accountId: Long): String = accounts[accountId]?.name ?: DELETED_NAME

    private fun inform(accountId: Long, kind: String, title: String, body: String, targetKind: String, targetId: Long) {
        if (!accounts.containsKey(accountId)) return
        val notice = Notice(nextId("notification"), accountId, kind, title, body, targetKind, targetId, now())
        notices[notice.id] = notice
    }

    /** The account's notifications, newest first. */
    private fun noticesOf(accountId: Long): List<Notice> =
        notices.values.filter { it.accountId == accountId }.sortedByDescending { it.id }

    private fun mediaUrl(id: Long) = "$baseUrl/media/$id"

    private fun communityOf(account: Account): Community? = account.communityId?.let { communities[it] }

    // ---- JSON shapes (see the team's contract) ----

    private fun userJson(a: Account) = JSONObject()
        .put("id", a.id).put("public_id", a.publicId).put("name", a.name).put("username", a.username)

    private fun placeJson(label: String, lat: Double, lng: Double) = JSONObject().put("label", label).put("lat", lat).put("lng", lng)

    private fun communityJson(c: Community) = JSONObject()
        .put("id", c.id).put("name", c.name).put("timezone", c.timezone).put("lat", c.lat).put("lng", c.lng)

    private fun profileJson(a: Account): JSONObject = JSONObject()
        .put("id", a.id).put("public_id", a.publicId).put("name", a.name).put("username", a.username)
        .put("notify", a.notify)
        .put("avatar", a.avatarId?.let { mediaUrl(it) } ?: JSONObject.NULL)
        .put("parked", a.parked?.let { JSONObject().put("lat", it.lat).put("lng", it.lng) } ?: JSONObject.NULL)
        .put("community", communityOf(a)?.let { JSONObject().put("id", it.id).put("name", it.name).put("timezone", it.timezone) } ?: JSONObject.NULL)
        .put("house", a.house?.let { placeJson(it.label, it.lat, it.lng) } ?: JSONObject.NULL)

    private fun listingJson(l: Listing, viewer: Long) = JSONObject()
        .put("id", l.id).put("kind", l.kind).put("lat", l.lat).put("lng", l.lng).put("minutes", l.minutes)
        .put("note", l.note).put("status", l.status).put("mine", l.authorId == viewer).put("author", nameOf(l.authorId))

    private fun yardJson(a: Account): JSONObject {
        val community = communityOf(a)
        val lat: Any = a.house?.lat ?: community?.lat ?: JSONObject.NULL
        val lng: Any = a.house?.lng ?: community?.lng ?: JSONObject.NULL
        val open = if (community == null) emptyList<Listing>() else listings.values
            .filter { it.communityId == community.id && it.status == "open" && a.id !in it.dismissedBy }
            .sortedByDescending { it.id }
        return JSONObject().put("lat", lat).put("lng", lng).put("listings", array(open.map { listingJson(it, a.id) }))
    }

    private fun pairJson(d: Deal, viewer: Long) = JSONObject()
        .put("id", d.id).put("listing_id", d.listingId).put("kind", d.kind).put("status", d.status).put("minutes", d.minutes)
        .put("owner", JSONObject().put("name", nameOf(d.ownerId)))
        .put("responder", JSONObject().put("name", nameOf(d.responderId)))
        .put("mine_role", if (viewer == d.ownerId) "owner" else "responder")
        .put("lat", d.lat).put("lng", d.lng)

    private fun noticeJson(n: Notice) = JSONObject()
        .put("id", n.id).put("kind", n.kind).put("title", n.title).put("body", n.body).put("read", n.read)
        .put("created_at", n.createdAt)
        .put("target", JSONObject().put("kind", n.targetKind).put("id", n.targetId))

    private fun messageJson(m: ChatMessage, viewer: Long) = JSONObject()
        .put("id", m.id).put("body", m.body).put("mine", m.authorId == viewer).put("author", nameOf(m.authorId))
        .put("created_at", m.createdAt)

    private fun vehicleJson(v: Vehicle) = JSONObject().put("id", v.id).put("plate", v.plate).put("model", v.model).put("notify", v.notify)

    private fun settingsJson(a: Account) = JSONObject()
        .put("username", a.username).put("telegram_enabled", a.telegramEnabled)
        .put("subscription", JSONObject(a.subscription.toString()))
        .put("muted_until", if (a.mutedUntil > now()) a.mutedUntil else 0L)

    private fun sessionJson(s: Session, current: Session) = JSONObject()
        .put("id", s.id).put("current", s.id == current.id).put("installation_id", s.installationId)
        .put("created_at", s.createdAt).put("expires_at", s.expiresAt)

    private fun deviceJson(d: Device) = JSONObject()
        .put("installation_id", d.installationId).put("provider", d.provider).put("platform", d.platform)
        .put("token", d.token).put("created_at", d.createdAt).put("updated_at", d.updatedAt)

    private fun callJson(c: CallRecord) = JSONObject().put("id", c.id).put("pair_id", c.pairId).put("status", c.status)

    private fun authReply(account: Account, session: Session) = JSONObject().put("token", session.token).put("user", userJson(account))

    // ---- auth, sessions, account ----

    private fun authRoutes() {
        route("POST", "/api/mobile/auth/register") { request, _ ->
            val body = request.json
            val username = body.str("username")?.trim().orEmpty()
            if (username.isEmpty()) bad("Укажите логин")
            if (username.length > 64) bad("Логин не длиннее 64 символов")
            val password = body.str("password").orEmpty()
            if (password.length < 8) bad("Пароль должен быть не короче 8 символов")
            val name = body.str("name")?.trim().orEmpty().ifEmpty { username }
            if (name.length > 80) bad("Имя не длиннее 80 символов")
            if (findAccount(username) != null) conflict("Этот логин уже занят")
            val account = Account(nextId("account"), randomHex(12), username, name)
            setPassword(account, password)
            accounts[account.id] = account
            val codes = newCodes(account)
            val session = openSession(account, body.str("installation_id"))
            authReply(account, session).put("recovery_codes", array(codes))
        }
        route("POST", "/api/mobile/auth/login") { request, _ ->
            val body = request.json
            // "login" is what an older client version sends instead of "username".
            val account = findAccount(body.str("username") ?: body.str("login"))
            if (account == null || !checkPassword(account, body.str("password"))) throw StubError(401, "Неверный логин или пароль")
            authReply(account, openSession(account, body.str("installation_id")))
        }
        route("POST", "/api/mobile/auth/recover") { request, _ ->
            val body = request.json
            // A recovery code signs in once, in place of the password; the password stays as it was.
            val account = findAccount(body.str("username"))
            val code = normalizeCode(body.str("code"))
            if (account == null || code.isEmpty() || !account.codes.remove(code)) {
                throw StubError(401, "Неверный или уже использованный код восстановления")
            }
            authReply(account, openSession(account, body.str("installation_id")))
        }
        route("POST", "/api/mobile/auth/password") { request, _ ->
            val caller = auth(request)
            val body = request.json
            if (!checkPassword(caller.account, body.str("password"))) forbidden("Неверный пароль")
            val next = body.str("new_password").orEmpty()
            if (next.length < 12) bad("Новый пароль должен быть не короче 12 символов")
            setPassword(caller.account, next)
            sessions.values.filter { it.accountId == caller.account.id }.forEach { it.revoked = true }
            val codes = newCodes(caller.account)
            val session = openSession(caller.account, body.str("installation_id") ?: caller.session.installationId)
            authReply(caller.account, session).put("recovery_codes", array(codes))
        }
        route("GET", "/api/mobile/config") { _, _ ->
            JSONObject()
                .put("push_providers", array(pushProviders))
                .put("iceServers", JSONArray().put(JSONObject()
                    .put("urls", JSONArray().put("turn:127.0.0.1:3478"))
                    .put("username", "parkodvor")
                    .put("credential", iceCredential)))
        }
        route("GET", "/api/mobile/sessions") { request, _ ->
            val caller = auth(request)
            val now = now()
            val items = sessions.values.filter { it.accountId == caller.account.id && it.active(now) }
            JSONObject().put("items", array(items.map { sessionJson(it, caller.session) }))
        }
        route("POST", "/api/mobile/sessions/revoke-others") { request, _ ->
            val caller = auth(request)
            if (!checkPassword(caller.account, request.json.str("password"))) forbidden("Неверный пароль")
            val others = sessions.values.filter { it.accountId == caller.account.id && it.id != caller.session.id && !it.revoked }
            others.forEach { it.revoked = true }
            JSONObject().put("revoked", others.size)
        }
        route("POST", "/api/mobile/account/delete") { request, _ ->
            val caller = auth(request)
            val body = request.json
            if (!checkPassword(caller.account, body.str("password"))) forbidden("Неверный пароль")
            if (body.str("confirmation") != "DELETE") bad("Для удаления подтвердите словом DELETE")
            deleteAccount(caller.account)
            JSONObject().put("deleted", true)
        }
        route("POST", "/api/logout") { request, _ ->
            val caller = auth(request)
            caller.session.revoked = true
            JSONObject().put("ok", true)
        }
    }

    /**
     * Removes the account with its sessions, vehicles, devices, photos, notifications and open
     * listings. Pairs stay for the other side, who sees DELETED_NAME; unfinished ones are cancelled.
     */
    private fun deleteAccount(account: Account) {
        val id = account.id
        val now = now()
        sessions.values.filter { it.accountId == id }.forEach { it.revoked = true }
        sessions.values.removeAll { it.accountId == id }
        sessionsByToken.values.removeAll { it.accountId == id }
        vehicles.values.removeAll { it.ownerId == id }
        devices.values.removeAll { it.accountId == id }
        media.values.removeAll { it.ownerId == id }
        notices.values.removeAll { it.accountId == id }
        listings.values.filter { it.authorId == id && it.status == "open" }.forEach { it.status = "closed" }
        calls.values.filter { it.has(id) && it.status in ACTIVE_CALL }.forEach { it.status = "ended"; it.lastActivity = now }
        accounts.remove(id)
        deals.values.filter { it.has(id) && it.status !in FINAL_PAIR }.forEach { deal ->
            deal.status = "cancelled"
            deal.reason = "Участник удалил аккаунт"
            inform(deal.other(id), "pair", "Встреча отменена", "Участник удалил аккаунт", "pair", deal.id)
        }
    }

    // ---- profile, photos, communities, home ----

    private fun profileRoutes() {
        route("GET", "/api/mobile/snapshot") { request, _ ->
            val a = auth(request).account
            val mine = noticesOf(a.id)
            JSONObject()
                .put("profile", profileJson(a))
                .put("yard", yardJson(a))
                .put("pairs", array(deals.values.filter { it.has(a.id) }.sortedByDescending { it.id }.map { pairJson(it, a.id) }))
                .put("notifications", JSONObject()
                    .put("items", array(mine.take(PAGE).map { noticeJson(it) }))
                    .put("unread", mine.count { !it.read }))
                .put("vehicles", array(vehicles.values.filter { it.ownerId == a.id }.map { vehicleJson(it) }))
                .put("settings", settingsJson(a))
        }
        route("PATCH", "/api/me") { request, _ ->
            val a = auth(request).account
            val body = request.json
            if (present(body, "name")) {
                val name = body.str("name").orEmpty().trim()
                if (name.isEmpty()) bad("Укажите имя")
                if (name.length > 80) bad("Имя не длиннее 80 символов")
                a.name = name
            }
            if (present(body, "notify")) a.notify = body.flag("notify") ?: bad("Поле notify должно быть true или false")
            profileJson(a)
        }
        route("POST", "/api/me/avatar") { request, _ ->
            val a = auth(request).account
            val stored = storeUpload(request, a)
            a.avatarId?.let { media.remove(it) }
            a.avatarId = stored.id
            JSONObject().put("id", stored.id).put("url", mediaUrl(stored.id)).put("avatar", mediaUrl(stored.id))
        }
        route("POST", "/api/photos") { request, _ ->
            val a = auth(request).account
            val stored = storeUpload(request, a)
            JSONObject().put("id", stored.id).put("url", mediaUrl(stored.id))
        }
        route("GET", "/media/{id}") { _, params ->
            val stored = params[0].toLongOrNull()?.let { media[it] } ?: notFound("Файл не найден")
            StubReply(200, stored.contentType, stored.bytes)
        }
        route("GET", "/api/communities") { request, _ ->
            auth(request)
            array(communities.values.map { communityJson(it) })
        }
        route("POST", "/api/communities/{id}/join") { request, params ->
            val a = auth(request).account
            val community = params[0].toLongOrNull()?.let { communities[it] } ?: notFound("Двор не найден")
            a.communityId = community.id
            communityJson(community)
        }
        route("POST", "/api/home") { request, _ ->
            val a = auth(request).account
            val body = request.json
            val label = body.str("label")?.trim().orEmpty()
            if (label.isEmpty()) bad("Укажите адрес дома")
            if (label.length > 200) bad("Адрес не длиннее 200 символов")
            val lat = latitude(body)
            val lng = longitude(body)
            a.house = Place(label, lat, lng)
            if (communityOf(a) == null) {
                a.communityId = communities.values.minByOrNull { Geo.distance(lat, lng, it.lat, it.lng) }?.id
            }
            JSONObject()
                .put("house", placeJson(label, lat, lng))
                .put("community", communityOf(a)?.let { communityJson(it) } ?: JSONObject.NULL)
        }
    }

    private fun storeUpload(request: StubRequest, owner: Account): Media {
        val file = parseMultipart(request).firstOrNull { it.name == "file" } ?: bad("Прикрепите файл в поле file")
        if (file.bytes.isEmpty()) bad("Файл пустой")
        val stored = Media(nextId("media"), owner.id, file.contentType, file.bytes)
        media[stored.id] = stored
        return stored
    }

    // ---- listings ----

    private fun listingFor(caller: Caller, id: String): Listing {
        val listing = id.toLongOrNull()?.let { listings[it] } ?: notFound("Объявление не найдено")
        if (listing.authorId != caller.account.id && listing.communityId != caller.account.communityId) notFound("Объявление не найдено")
        return listing
    }

    private fun listingRoutes() {
        route("POST", "/api/listings") { request, _ ->
            val caller = auth(request)
            val a = caller.account
            val body = request.json
            val community = communityOf(a) ?: conflict("Сначала выберите свой двор")
            val kind = body.str("kind")?.trim()?.takeIf { it == "offer" || it == "request" } ?: bad("Тип объявления: offer или request")
            // Without a point the listing is placed at the yard's anchor: the house, else the community.
            val lat = if (present(body, "lat")) latitude(body) else a.house?.lat ?: community.lat
            val lng = if (present(body, "lng")) longitude(body) else a.house?.lng ?: community.lng
            val minutes = if (present(body, "minutes")) body.integer("minutes")?.takeIf { it in 0..1440 } ?: bad("Минуты: от 0 до 1440") else 0
            val note = body.str("note")?.trim().orEmpty()
            if (note.length > 500) bad("Комментарий не длиннее 500 символов")
            val listing = Listing(nextId("listing"), a.id, community.id, kind, lat, lng, minutes, note, now())
            listings[listing.id] = listing
            listingJson(listing, a.id)
        }
        route("POST", "/api/listings/{id}/close") { request, params ->
            val caller = auth(request)
            val listing = listingFor(caller, params[0])
            if (listing.authorId != caller.account.id) forbidden("Закрыть объявление может только автор")
            listing.status = "closed"
            listingJson(listing, caller.account.id)
        }
        route("POST", "/api/listings/{id}/widen") { request, params ->
            val caller = auth(request)
            val listing = listingFor(caller, params[0])
            if (listing.authorId != caller.account.id) forbidden("Расширить поиск может только автор")
            if (listing.status != "open") conflict("Объявление уже закрыто")
            val members = accounts.values.filter { it.communityId == listing.communityId && it.id != caller.account.id }
            val title = if (listing.kind == "offer") "Сосед освобождает место" else "Соседу нужно место"
            val text = listing.note.ifEmpty { if (listing.kind == "offer") "Место во дворе свободно" else "Ищет место во дворе" }
            members.forEach { inform(it.id, "listing", title, "${caller.account.name}: $text", "listing", listing.id) }
            JSONObject().put("reached", members.size)
        }
        route("POST", "/api/listings/{id}/respond") { request, params ->
            val caller = auth(request)
            val me = caller.account.id
            val listing = listingFor(caller, params[0])
            val body = request.json
            val minutes = if (present(body, "minutes")) body.integer("minutes")?.takeIf { it in 0..60 } ?: bad("Время: от 0 до 60 минут") else 5
            if (listing.authorId == me) conflict("Нельзя откликнуться на своё объявление")
            if (listing.status != "open") conflict("Объявление уже закрыто")
            if (deals.values.any { it.listingId == listing.id && it.responderId == me && it.status !in FINAL_PAIR }) {
                conflict("Вы уже откликнулись на это объявление")
            }
            val deal = Deal(nextId("pair"), listing.id, listing.authorId, me, listing.kind, listing.lat, listing.lng, minutes, now())
            deals[deal.id] = deal
            inform(listing.authorId, "pair", "Новый отклик", "${caller.account.name} откликается, будет через $minutes мин.", "pair", deal.id)
            pairJson(deal, me)
        }
        route("POST", "/api/listings/{id}/dismiss") { request, params ->
            val caller = auth(request)
            val listing = listingFor(caller, params[0])
            listing.dismissedBy.add(caller.account.id)
            JSONObject().put("id", listing.id).put("dismissed", true)
        }
    }

    // ---- pairs, messages, reviews, reports ----

    private fun dealFor(caller: Caller, id: String): Deal {
        val deal = id.toLongOrNull()?.let { deals[it] } ?: notFound("Встреча не найдена")
        if (!deal.has(caller.account.id)) notFound("Встреча не найдена")
        return deal
    }

    private fun pairRoutes() {
        route("GET", "/api/pairs/{id}") { request, params ->
            val caller = auth(request)
            pairJson(dealFor(caller, params[0]), caller.account.id)
        }
        route("POST", "/api/pairs/{id}/action") { request, params ->
            val caller = auth(request)
            val me = caller.account.id
            val deal = dealFor(caller, params[0])
            val body = request.json
            val owner = me == deal.ownerId
            val other = deal.other(me)
            val name = caller.account.name
            fun wrongMove(): Nothing = conflict("Это действие сейчас недоступно")
            when (body.str("action")?.trim()) {
                "confirm" -> {
                    if (!owner || deal.status != "pending") wrongMove()
                    deal.status = "confirmed"
                    inform(other, "pair", "Встреча подтверждена", "$name ждёт вас", "pair", deal.id)
                }
                "arrived" -> {
                    if (owner || deal.status != "confirmed") wrongMove()
                    deal.status = "arrived"
                    inform(other, "pair", "Сосед на месте", "$name подъехал", "pair", deal.id)
                }
                "complete" -> {
                    if (deal.status != "confirmed" && deal.status != "arrived") wrongMove()
                    deal.status = "completed"
                    inform(other, "pair", "Встреча завершена", "$name отметил встречу завершённой", "pair", deal.id)
                }
                "cancel" -> {
                    if (deal.status in FINAL_PAIR) wrongMove()
                    val reason = body.str("reason")?.trim()?.takeIf { it.isNotEmpty() }
                    if (reason != null && reason.length > 500) bad("Причина не длиннее 500 символов")
                    deal.status = "cancelled"
                    deal.reason = reason
                    inform(other, "pair", "Встреча отменена", "$name отменил встречу" + (reason?.let { ": $it" } ?: ""), "pair", deal.id)
                }
                "eta" -> {
                    val minutes = body.integer("minutes")?.takeIf { it in 0..60 } ?: bad("Время: от 0 до 60 минут")
                    if (owner || (deal.status != "pending" && deal.status != "confirmed")) wrongMove()
                    deal.minutes = minutes
                    inform(other, "pair", "Время прибытия изменилось", "$name будет через $minutes мин.", "pair", deal.id)
                }
                else -> bad("Неизвестное действие")
            }
            pairJson(deal, me)
        }
        route("GET", "/api/deals/{id}/messages") { request, params ->
            val caller = auth(request)
            val deal = dealFor(caller, params[0])
            array(messages.filter { it.dealId == deal.id }.map { messageJson(it, caller.account.id) })
        }
        route("POST", "/api/deals/{id}/messages") { request, params ->
            val caller = auth(request)
            val deal = dealFor(caller, params[0])
            val text = request.json.str("body")?.trim().orEmpty()
            if (text.isEmpty()) bad("Напишите сообщение")
            if (text.length > 1000) bad("Сообщение не длиннее 1000 символов")
            val message = ChatMessage(nextId("message"), deal.id, caller.account.id, text, now())
            messages.add(message)
            inform(deal.other(caller.account.id), "message", "Новое сообщение", "${caller.account.name}: ${text.take(120)}", "chat", deal.id)
            messageJson(message, caller.account.id)
        }
        route("POST", "/api/deals/{id}/review") { request, params ->
            val caller = auth(request)
            val deal = dealFor(caller, params[0])
            val body = request.json
            val score = body.integer("score")?.takeIf { it in 1..5 } ?: bad("Оценка: от 1 до 5")
            val text = body.str("body")?.trim().orEmpty()
            if (text.length > 1000) bad("Отзыв не длиннее 1000 символов")
            if (deal.status != "completed") conflict("Отзыв можно оставить после завершённой встречи")
            if (reviews.any { it.dealId == deal.id && it.authorId == caller.account.id }) conflict("Вы уже оставили отзыв")
            val review = Review(nextId("review"), deal.id, caller.account.id, score, text, now())
            reviews.add(review)
            JSONObject().put("id", review.id).put("score", score).put("body", text)
        }
        route("POST", "/api/reports") { request, _ ->
            val caller = auth(request)
            val body = request.json
            val text = body.str("body")?.trim().orEmpty()
            if (text.isEmpty()) bad("Опишите, что случилось")
            if (text.length > 2000) bad("Сообщение не длиннее 2000 символов")
            val dealId = body.whole("deal_id")?.takeIf { it > 0 }
            if (dealId != null) dealFor(caller, dealId.toString())
            val report = Report(nextId("report"), caller.account.id, dealId, text, now())
            reports.add(report)
            JSONObject().put("id", report.id)
        }
    }

    // ---- notifications ----

    private fun inboxRoutes() {
        route("POST", "/api/mobile/notifications/{id}/read") { request, params ->
            val a = auth(request).account
            val notice = params[0].toLongOrNull()?.let { notices[it] }?.takeIf { it.accountId == a.id }
                ?: notFound("Уведомление не найдено")
            notice.read = true
            JSONObject().put("id", notice.id).put("read", true).put("unread", noticesOf(a.id).count { !it.read })
        }
        route("POST", "/api/mobile/notifications/read-all") { request, _ ->
            val a = auth(request).account
            val unread = noticesOf(a.id).filter { !it.read }
            unread.forEach { it.read = true }
            JSONObject().put("marked", unread.size).put("unread", 0)
        }
        route("GET", "/api/mobile/notifications") { request, _ ->
            val a = auth(request).account
            val raw = request.query["before_id"]?.trim()
            val before = if (raw.isNullOrEmpty()) null else raw.toLongOrNull() ?: bad("before_id должен быть числом")
            val items = noticesOf(a.id).filter { before == null || it.id < before }.take(PAGE)
            JSONObject().put("items", array(items.map { noticeJson(it) }))
        }
    }

    // ---- vehicles, obstruction, parking spot ----

    private fun vehicleFor(caller: Caller, id: String): Vehicle {
        val vehicle = id.toLongOrNull()?.let { vehicles[it] } ?: notFound("Автомобиль не найден")
        if (vehicle.ownerId != caller.account.id) forbidden("Это чужой автомобиль")
        return vehicle
    }

    private fun vehicleRoutes() {
        route("POST", "/api/vehicles") { request, _ ->
            val a = auth(request).account
            val body = request.json
            val plate = normalizePlate(body.str("plate"))
            if (plate.isEmpty()) bad("Укажите номер автомобиля")
            if (plate.length > 15) bad("Номер не длиннее 15 символов")
            val model = body.str("model")?.trim().orEmpty()
            if (model.length > 80) bad("Модель не длиннее 80 символов")
            val notify = if (present(body, "notify")) body.flag("notify") ?: bad("Поле notify должно быть true или false") else true
            val own = if (present(body, "own_vehicle")) body.flag("own_vehicle") ?: bad("Поле own_vehicle должно быть true или false") else true
            if (vehicles.values.any { it.ownerId == a.id && it.plate == plate }) conflict("Этот автомобиль уже добавлен")
            val vehicle = Vehicle(nextId("vehicle"), a.id, plate, model, notify, own)
            vehicles[vehicle.id] = vehicle
            vehicleJson(vehicle)
        }
        route("PATCH", "/api/vehicles/{id}") { request, params ->
            val caller = auth(request)
            val vehicle = vehicleFor(caller, params[0])
            vehicle.notify = request.json.flag("notify") ?: bad("Поле notify должно быть true или false")
            vehicleJson(vehicle)
        }
        route("DELETE", "/api/vehicles/{id}") { request, params ->
            val caller = auth(request)
            val vehicle = vehicleFor(caller, params[0])
            vehicles.remove(vehicle.id)
            JSONObject().put("id", vehicle.id).put("deleted", true)
        }
        route("POST", "/api/obstruction") { request, _ ->
            val caller = auth(request)
            val body = request.json
            val plate = normalizePlate(body.str("plate"))
            if (plate.isEmpty()) bad("Укажите номер автомобиля")
            val note = body.str("note")?.trim().orEmpty()
            if (note.length > 500) bad("Комментарий не длиннее 500 символов")
            val owners = vehicles.values.filter { it.plate == plate && it.notify }.map { it.ownerId }.distinct()
            owners.forEach {
                inform(it, "obstruction", "Ваш автомобиль мешает", "Номер $plate" + (if (note.isEmpty()) "" else ": $note"), "yard", 0L)
            }
            JSONObject().put("message", if (owners.isEmpty()) "Владелец не найден или не принимает обращения" else "Владелец получил сигнал")
        }
        route("POST", "/api/parked") { request, _ ->
            val a = auth(request).account
            val body = request.json
            if (body.flag("clear") == true) a.parked = null
            else a.parked = Point(latitude(body), longitude(body))
            JSONObject().put("parked", a.parked?.let { JSONObject().put("lat", it.lat).put("lng", it.lng) } ?: JSONObject.NULL)
        }
    }

    // ---- subscription and settings ----

    private fun settingsRoutes() {
        route("PUT", "/api/subscription") { request, _ ->
            val a = auth(request).account
            a.subscription = JSONObject(request.json.toString())
            JSONObject().put("subscription", JSONObject(a.subscription.toString()))
        }
        route("POST", "/api/subscription/mute") { request, _ ->
            val a = auth(request).account
            val hours = request.json.integer("hours")?.takeIf { it in 1..72 } ?: bad("Пауза: от 1 до 72 часов")
            a.mutedUntil = now() + hours * 3600L
            JSONObject().put("muted_until", a.mutedUntil)
        }
        route("PATCH", "/api/mobile/settings") { request, _ ->
            val a = auth(request).account
            a.telegramEnabled = request.json.flag("telegram_enabled") ?: bad("Поле telegram_enabled должно быть true или false")
            settingsJson(a)
        }
    }

    // ---- geo ----

    private fun queryNumber(request: StubRequest, key: String, range: ClosedFloatingPointRange<Double>): Double? {
        val raw = request.query[key]?.trim()
        if (raw.isNullOrEmpty()) return null
        return raw.toDoubleOrNull()?.takeIf { it.isFinite() && it in range } ?: bad("Некорректный параметр $key")
    }

    private fun geoRoutes() {
        route("GET", "/api/geo/suggest") { request, _ ->
            val lat = queryNumber(request, "lat", -90.0..90.0)
            val lng = queryNumber(request, "lng", -180.0..180.0)
            val found = Geo.suggest(addresses, request.query["q"].orEmpty(), lat, lng)
            JSONObject().put("items", array(found.map { placeJson(it.label, it.lat, it.lng) }))
        }
        route("GET", "/api/geo/locate") { request, _ ->
            val lat = queryNumber(request, "lat", -90.0..90.0) ?: bad("Укажите lat")
            val lng = queryNumber(request, "lng", -180.0..180.0) ?: bad("Укажите lng")
            val found = Geo.locate(addresses, lat, lng)
            JSONObject().put("address", found?.let { placeJson(it.label, it.lat, it.lng) } ?: JSONObject.NULL)
        }
    }

    // ---- push devices ----

    private fun deviceRoutes() {
        route("POST", "/api/mobile/devices") { request, _ ->
            val a = auth(request).account
            val body = request.json
            val installation = body.str("installation_id")?.trim().orEmpty()
            if (installation.isEmpty()) bad("Не указан installation_id")
            val token = body.str("token")?.trim().orEmpty()
            if (token.isEmpty()) bad("Не указан push-токен")
            val provider = body.str("provider")?.trim()?.takeIf { it.isNotEmpty() } ?: "fcm"
            if (provider !in pushProviders) conflict("Сервер не принимает push-уведомления через $provider")
            val platform = body.str("platform")?.trim()?.takeIf { it.isNotEmpty() } ?: "android"
            val now = now()
            // One installation belongs to one account: registering it again moves it here.
            val device = Device(installation, a.id, provider, platform, token, devices[installation]?.createdAt ?: now, now)
            devices[installation] = device
            deviceJson(device)
        }
        route("DELETE", "/api/mobile/devices/{installation_id}") { request, params ->
            val a = auth(request).account
            val removed = devices[params[0]]?.takeIf { it.accountId == a.id } != null
            if (removed) devices.remove(params[0])
            JSONObject().put("removed", removed)
        }
    }

    // ---- calls ----

    /** Ringing too long -> missed; accepted/connected with nobody polling -> failed. */
    private fun settle(call: CallRecord, now: Long) {
        if (call.status == "ringing" && now - call.createdAt >= RING_SECONDS) call.status = "missed"
        else if ((call.status == "accepted" || call.status == "connected") && now - call.lastActivity >= IDLE_SECONDS) call.status = "failed"
    }

    private fun callFor(caller: Caller, id: String): CallRecord {
        val call = id.toLongOrNull()?.let { calls[it] }?.takeIf { it.has(caller.account.id) } ?: notFound("Звонок не найден")
        settle(call, now())
        return call
    }

    private fun callRoutes() {
        route("POST", "/api/calls") { request, _ ->
            val caller = auth(request)
            val me = caller.account.id
            val pairId = request.json.whole("pair_id") ?: bad("Не указана встреча")
            val deal = dealFor(caller, pairId.toString())
            val now = now()
            calls.values.forEach { settle(it, now) }
            val people = setOf(deal.ownerId, deal.responderId)
            if (calls.values.any { it.status in ACTIVE_CALL && (it.callerId in people || it.calleeId in people) }) {
                return@route JSONObject().put("conflict", true)
            }
            val call = CallRecord(nextId("call"), deal.id, me, deal.other(me), now)
            calls[call.id] = call
            inform(call.calleeId, "call", "Входящий звонок", "${caller.account.name} звонит вам", "pair", deal.id)
            JSONObject().put("call_id", call.id).put("conflict", false)
        }
        route("GET", "/api/calls/{id}") { request, params ->
            val caller = auth(request)
            val me = caller.account.id
            val call = callFor(caller, params[0])
            if (call.status in ACTIVE_CALL) call.lastActivity = now()
            val last = call.delivered[me] ?: 0L
            val pending = signals.filter { it.callId == call.id && it.senderId != me && it.id > last }
            pending.lastOrNull()?.let { call.delivered[me] = it.id }
            JSONObject()
                .put("call", callJson(call))
                .put("signals", array(pending.map {
                    JSONObject().put("id", it.id).put("kind", it.kind).put("payload", JSONObject(it.payload.toString()))
                }))
        }
        route("POST", "/api/calls/{id}/signals") { request, params ->
            val caller = auth(request)
            val me = caller.account.id
            val call = callFor(caller, params[0])
            val body = request.json
            if (call.status in FINAL_CALL) conflict("Звонок уже завершён")
            val kind = body.str("kind")?.trim()?.takeIf { it == "offer" || it == "answer" || it == "ice" } ?: bad("Тип сигнала: offer, answer или ice")
            val payload = body.optJSONObject("payload") ?: bad("payload должен быть объектом")
            val key = body.str("client_key")?.trim()?.takeIf { it.isNotEmpty() }
            call.lastActivity = now()
            val earlier = key?.let { k -> signals.firstOrNull { it.callId == call.id && it.senderId == me && it.clientKey == k } }
            if (earlier != null) {
                return@route JSONObject().put("id", earlier.id).put("duplicate", true).put("call", callJson(call))
            }
            val signal = Signal(nextId("signal"), call.id, me, kind, JSONObject(payload.toString()), key)
            signals.add(signal)
            if (kind == "answer" && (call.status == "ringing" || call.status == "accepted")) call.status = "connected"
            JSONObject().put("id", signal.id).put("duplicate", false).put("call", callJson(call))
        }
        route("POST", "/api/calls/{id}/action") { request, params ->
            val caller = auth(request)
            val me = caller.account.id
            val call = callFor(caller, params[0])
            val action = request.json.str("action")?.trim()
            if (action !in setOf("accept", "decline", "connected", "end", "fail")) bad("Неизвестное действие")
            // Actions on a finished call change nothing.
            if (call.status in FINAL_CALL) return@route JSONObject().put("call", callJson(call))
            val callee = me == call.calleeId
            when (action) {
                "accept" -> {
                    if (!callee) conflict("Принять звонок может только тот, кому звонят")
                    if (call.status == "ringing") call.status = "accepted"
                }
                "decline" -> {
                    if (!callee) conflict("Отклонить звонок может только тот, кому звонят")
                    if (call.status == "connected") conflict("Разговор уже идёт")
                    call.status = "declined"
                }
                "connected" -> {
                    if (call.status == "ringing") conflict("Звонок ещё не принят")
                    call.status = "connected"
                }
                "end" -> call.status = "ended"
                "fail" -> call.status = "failed"
            }
            call.lastActivity = now()
            JSONObject().put("call", callJson(call))
        }
    }
}
