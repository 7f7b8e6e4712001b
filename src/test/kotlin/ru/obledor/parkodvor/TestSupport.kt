package ru.obledor.parkodvor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf
import ru.obledor.parkodvor.server.StubServer

/**
 * Starts the server replacement and points the app's server setting at it. The ViewModel factory
 * and WorkManager singletons outlive a test in the sandbox and keep its Application: both go.
 */
fun startServer(): StubServer {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    return StubServer.start().also { System.setProperty("parkodvor.server", it.url) }
}

/** Runs the main looper until [done] holds, as the app's coroutines resume there. */
fun await(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Runs one AppModel action to its end. */
fun AppModel.run(action: AppModel.() -> Unit) { action(); await { !busy } }

/** A second account talking to the server directly, as another phone would. */
class Peer(private val server: StubServer, username: String) {
    lateinit var token: String
    lateinit var tag: String
    init {
        val response = request("POST", "/api/mobile/auth/register", JSONObject().put("username", username).put("name", username).put("password", "password-$username")) as JSONObject
        token = response.getString("token"); tag = response.getJSONObject("user").getString("public_id")
    }
    fun request(method: String, path: String, body: JSONObject? = null): Any {
        val connection = URL(server.url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (this::token.isInitialized) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json"); connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
        return JSONTokener(stream.use { it.readBytes().decodeToString() }).nextValue()
    }
}

/** All texts shown by every Compose root under [view], read from the semantics tree. */
fun composeTexts(view: View): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    fun visit(v: View) {
        if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
    }
    visit(view)
    return out
}
