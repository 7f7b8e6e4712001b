// Stand-in for Firebase's FirebaseMessaging, because Firebase needs Google's servers and Play services, which cannot run here: a random token kept per installation.
package com.google.firebase.messaging

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.concurrent.Executors

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    private val prefs get() = app.applicationContext.getSharedPreferences("firebase-messaging-stand-in", Context.MODE_PRIVATE)

    var isAutoInitEnabled: Boolean
        get() = prefs.getBoolean("auto_init", true)
        set(value) { prefs.edit().putBoolean("auto_init", value).apply() }

    val token: Task<String>
        get() {
            val task = Task<String>()
            worker.execute { try { task.setResult(storedToken()) } catch (e: Exception) { task.setException(e) } }
            return task
        }

    private fun storedToken(): String = synchronized(tokenLock) {
        // Unlike Firebase, which gets its token from Firebase's servers, this stub builds the
        // token from local random bytes and keeps it in shared preferences.
        prefs.getString("token", null) ?: (random(16) + ":APA91b" + random(105)).also { prefs.edit().putString("token", it).commit() }
    }

    private fun random(bytes: Int): String =
        Base64.encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "firebase-messaging-stand-in").apply { isDaemon = true } }
        private val tokenLock = Any()
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.defaultApp()
                ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.")
            return instance?.takeIf { it.app === app } ?: FirebaseMessaging(app).also { instance = it }
        }
    }
}
