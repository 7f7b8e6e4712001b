package ru.obledor.parkodvor

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON client of the app's server. The server root is the setting parkodvor.server (a system
 * property), so runs and tests point it at this machine. An HTTP error becomes ApiError with the
 * server's own message.
 */
class ParkodvorApi(private val vault: SessionVault) {
    private val root get() = System.getProperty("parkodvor.server", "http://127.0.0.1:8080").trimEnd('/')

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): Any =
        send(path, method, auth, "application/json", body?.toString()?.toByteArray())

    suspend fun get(path: String): Any = call(path)

    suspend fun post(path: String, body: JSONObject? = null): Any = call(path, "POST", body)

    suspend fun list(path: String): List<JSONObject> = (get(path) as JSONArray).objects()

    /** Posts the file the Uri names as multipart form data: the avatar, or a photo for a listing. */
    suspend fun upload(context: Context, uri: Uri, avatar: Boolean = false): JSONObject {
        val boundary = UUID.randomUUID().toString()
        val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
        val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${uri.lastPathSegment ?: "file"}\"\r\nContent-Type: $type\r\n\r\n".toByteArray() +
            bytes + "\r\n--$boundary--\r\n".toByteArray()
        return send(if (avatar) "/api/me/avatar" else "/api/photos", "POST", true, "multipart/form-data; boundary=$boundary", body) as JSONObject
    }

    private suspend fun send(path: String, method: String, auth: Boolean, type: String, body: ByteArray?): Any = withContext(Dispatchers.IO) {
        val connection = URL(root + path).openConnection() as HttpURLConnection
        try {
            // HttpURLConnection has no PATCH: it goes as POST with the override header the server reads.
            connection.requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            val token = vault.read().text("token")
            if (auth && token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            val value = if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
            if (status >= 400) throw ApiError(status, (value as? JSONObject)?.text("error")?.ifBlank { null } ?: connection.responseMessage ?: "HTTP $status")
            value
        } finally {
            connection.disconnect()
        }
    }
}
