// Stand-in for Parkodvor's backend, which can't be had (used by the tests and the start command): a small working in-memory server on a loopback port.
package ru.obledor.parkodvor.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * The replacement server. Every request is handled under one lock (the [ServerState]), so the
 * whole state changes atomically per request; the members below take the same lock.
 */
class StubServer private constructor(
    private val http: HttpServer,
    private val executor: ExecutorService,
    private val state: ServerState,
    /** "http://127.0.0.1:PORT" */
    val url: String,
) {
    /** What GET /api/mobile/config lists as push_providers; devices may only register with one of them. */
    var pushProviders: List<String>
        get() = synchronized(state) { state.pushProviders }
        set(value) {
            synchronized(state) { state.pushProviders = value.toList() }
        }

    /** The push devices registered for this account (case-insensitive username); empty if none or no such account. */
    fun devices(username: String): List<JSONObject> = synchronized(state) { state.devicesOf(username) }

    /** Every token of this account expires now, so its next request gets 401. */
    fun expireSessions(username: String) {
        synchronized(state) { state.expireSessions(username) }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /** Starts on 127.0.0.1:[port] (0 picks a free port). Reads stubs/server/addresses.tsv under user.dir. */
        fun start(port: Int = 0): StubServer {
            val addresses = Geo.load(File(System.getProperty("user.dir"), "stubs/server/addresses.tsv"))
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val url = "http://127.0.0.1:${http.address.port}"
            val state = ServerState(url, addresses)
            val executor = Executors.newCachedThreadPool { task ->
                Thread(task, "parkodvor-stub-server").apply { isDaemon = true }
            }
            http.executor = executor
            http.createContext("/") { exchange -> serve(exchange, state) }
            http.start()
            return StubServer(http, executor, state, url)
        }
    }
}

/** Start command: runs the server on the given port (first argument, else -Dparkodvor.port, else 8080) until killed. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("parkodvor.port")?.toIntOrNull() ?: 8080
    val server = StubServer.start(port)
    println("Parkodvor stub server: ${server.url}")
    Thread.currentThread().join()
}

// ---- HTTP plumbing ----

private const val MAX_BODY = 10 * 1024 * 1024

/** An HTTP error with the Russian message sent back as {"error": message}. */
internal class StubError(val status: Int, message: String) : RuntimeException(message)

internal class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val authorization: String?,
    val contentType: String,
    val body: ByteArray,
) {
    val isMultipart: Boolean get() = contentType.trim().startsWith("multipart/form-data", ignoreCase = true)

    private var parsed: JSONObject? = null

    /** The body as a JSON object ({} when empty); malformed JSON is a 400. */
    val json: JSONObject
        get() {
            parsed?.let { return it }
            val text = String(body, Charsets.UTF_8).trim()
            val value = if (text.isEmpty()) JSONObject() else try {
                JSONObject(text)
            } catch (_: JSONException) {
                throw StubError(400, "Некорректный JSON в запросе")
            }
            parsed = value
            return value
        }
}

internal class StubReply(val status: Int, val contentType: String, val bytes: ByteArray) {
    companion object {
        fun json(value: Any, status: Int = 200) =
            StubReply(status, "application/json; charset=utf-8", value.toString().toByteArray(Charsets.UTF_8))

        fun error(status: Int, message: String?) = json(JSONObject().put("error", message ?: ""), status)
    }
}

private fun serve(exchange: HttpExchange, state: ServerState) {
    try {
        val reply = try {
            val request = readRequest(exchange)
            synchronized(state) { state.handle(request) }
        } catch (error: StubError) {
            StubReply.error(error.status, error.message)
        } catch (error: Exception) {
            StubReply.error(500, "Внутренняя ошибка сервера")
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1L else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.use { it.write(reply.bytes) }
    } catch (_: Exception) {
        // The client went away; nothing to answer.
    } finally {
        exchange.close()
    }
}

private fun readRequest(exchange: HttpExchange): StubRequest {
    // java.net.HttpURLConnection cannot send PATCH, so a POST may name its real method in this header.
    val override = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")
    val method = (if (exchange.requestMethod.equals("POST", true) && !override.isNullOrBlank()) override else exchange.requestMethod)
        .trim().uppercase()
    val body = exchange.requestBody.readNBytes(MAX_BODY + 1)
    if (body.size > MAX_BODY) throw StubError(413, "Слишком большой запрос")
    return StubRequest(
        method = method,
        path = exchange.requestURI.path ?: "/",
        query = parseQuery(exchange.requestURI.rawQuery),
        authorization = exchange.requestHeaders.getFirst("Authorization"),
        contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty(),
        body = body,
    )
}

private fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val result = LinkedHashMap<String, String>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val key = pair.substringBefore('=')
        val value = if ('=' in pair) pair.substringAfter('=') else ""
        try {
            result.putIfAbsent(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"))
        } catch (_: IllegalArgumentException) {
            throw StubError(400, "Некорректные параметры запроса")
        }
    }
    return result
}

// ---- multipart/form-data ----

internal class FilePart(val name: String, val filename: String?, val contentType: String, val bytes: ByteArray)

private val partName = Regex("(?i)(?:^|;)\\s*name=(?:\"([^\"]*)\"|([^;\\s]*))")
private val partFilename = Regex("(?i);\\s*filename=(?:\"([^\"]*)\"|([^;\\s]*))")

/** The parts of a multipart/form-data body; a body that is not one is a 400. */
internal fun parseMultipart(request: StubRequest): List<FilePart> {
    if (!request.isMultipart) throw StubError(400, "Ожидается multipart/form-data с файлом в поле file")
    val boundary = request.contentType.split(';').map { it.trim() }
        .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substringAfter('=')?.trim()?.trim('"')
        ?.takeIf { it.isNotEmpty() }
        ?: throw StubError(400, "В заголовке Content-Type нет boundary")
    val body = request.body
    val malformed = StubError(400, "Некорректное тело multipart/form-data")
    val opening = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    var position = indexOf(body, opening, 0)
    if (position < 0) throw malformed
    position += opening.size
    val parts = ArrayList<FilePart>()
    while (true) {
        // "--" right after a delimiter closes the body.
        if (position + 1 < body.size && body[position] == '-'.code.toByte() && body[position + 1] == '-'.code.toByte()) break
        if (position + 1 < body.size && body[position] == '\r'.code.toByte() && body[position + 1] == '\n'.code.toByte()) position += 2
        val headersEnd = indexOf(body, headerEnd, position)
        if (headersEnd < 0) throw malformed
        val headers = String(body, position, headersEnd - position, Charsets.UTF_8).split("\r\n")
        val contentStart = headersEnd + headerEnd.size
        val contentEnd = indexOf(body, delimiter, contentStart)
        if (contentEnd < 0) throw malformed
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition:", ignoreCase = true) }
            ?.substringAfter(':')?.trim().orEmpty()
        val type = headers.firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() } ?: "application/octet-stream"
        val name = partName.find(disposition)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }.orEmpty()
        val filename = partFilename.find(disposition)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }
        parts.add(FilePart(name, filename, type, body.copyOfRange(contentStart, contentEnd)))
        position = contentEnd + delimiter.size
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    if (pattern.isEmpty()) return from
    var i = maxOf(from, 0)
    val last = data.size - pattern.size
    outer@ while (i <= last) {
        for (j in pattern.indices) {
            if (data[i + j] != pattern[j]) {
                i++
                continue@outer
            }
        }
        return i
    }
    return -1
}
