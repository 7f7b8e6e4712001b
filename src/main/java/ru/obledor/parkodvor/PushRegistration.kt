/*
 * Background job that registers this installation's Firebase messaging token with the Parkodvor
 * backend. enqueue schedules it as unique, network-bound work with exponential backoff. doWork
 * checks for a session and a Firebase app, then asks the server config whether fcm is offered. If
 * it is, doWork fetches the token and posts it with the installation id. When registration does
 * not apply, the job ends as success, so WorkManager does not retry it.
 */
package ru.obledor.parkodvor

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class PushRegistration(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // With no stored session token or no initialized Firebase app there is nothing to
        // register.
        val vault = SessionVault(applicationContext); if (vault.read().text("token").isBlank() || FirebaseApp.getApps(applicationContext).isEmpty()) return Result.success()
        // A 401 or 403 ends quietly as success; other errors retry until runAttemptCount reaches 5
        // and then fail, so at most six attempts run.
        return try {
            val api = ParkodvorApi(vault)
            val config = api.call("/api/mobile/config", auth = false) as JSONObject
            val providers = config.getJSONArray("push_providers")
            // If no provider entry equals fcm, the job skips registration.
            if (!(0 until providers.length()).any { providers.optString(it) == "fcm" }) return Result.success()
            // The blocking await runs on the IO dispatcher; exceeding 15 seconds throws and takes
            // the retry path.
            val token = withContext(Dispatchers.IO) { Tasks.await(FirebaseMessaging.getInstance().token, 15, TimeUnit.SECONDS) }
            // The session may have ended while the token was being fetched
            if (vault.read().text("token").isBlank()) return Result.success()
            api.post("/api/mobile/devices", obj("installation_id" to vault.installationId(), "provider" to "fcm", "token" to token))
            Result.success()
        } catch (error: Exception) { if (error is ApiError && error.status in listOf(401, 403)) Result.success() else if (runAttemptCount >= 5) Result.failure() else Result.retry() }
    }
    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(PushRegistration::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS).build()
            // REPLACE cancels a pending or running registration, so repeated token callbacks do not
            // stack requests and the latest one registers the current token.
            WorkManager.getInstance(context).enqueueUniqueWork("parkodvor.push-registration", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
