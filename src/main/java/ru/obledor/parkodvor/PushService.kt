/*
 * Handles incoming FCM data messages and token refreshes. A message must pass PushGuard against
 * the stored session's account tag. It then signals PushEvents and, if posting is allowed, shows a
 * generic notification opening MainActivity with the target details. A new token re-enqueues
 * PushRegistration.
 */
package ru.obledor.parkodvor

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val session = SessionVault(this).read(); val data = message.data
        // Expiry is in epoch seconds, so the current milliseconds are divided by 1_000.
        if (session.text("token").isBlank() || !PushGuard.accept(data, session.text("account_tag"), System.currentTimeMillis() / 1_000)) return
        // The signal still goes out when notification permission is denied below.
        PushEvents.updates.tryEmit(Unit)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // PushGuard already required a parseable positive id, so this cannot fail.
        val notificationId = data.getValue("notification_id").toLong()
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("account_tag", data["account_tag"]); putExtra("notification_id", notificationId)
            putExtra("target_kind", data["target_kind"]); putExtra("target_id", data["target_id"]?.toLongOrNull() ?: 0L)
            // A per-id action keeps intents distinct, so FLAG_UPDATE_CURRENT cannot overwrite
            // another notification's extras.
            action = "ru.obledor.parkodvor.notification.$notificationId"
        }
        val pending = PendingIntent.getActivity(
            this, notificationId.hashCode(), notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Only category pair uses the pairs channel; anything else, including none, uses yard.
        val channel = if (data["category"] == "pair") "pairs" else "yard"
        // The timeout turns the remaining seconds into milliseconds with a one-second floor: 120
        // seconds left gives 120_000.
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Паркодвор")
            .setContentText("Новое событие. Откройте приложение.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setTimeoutAfter(((data["expires_at"]!!.toLong() - System.currentTimeMillis() / 1_000) * 1_000).coerceAtLeast(1_000))
            .build()
        // A repeated id replaces the earlier notification instead of adding another.
        getSystemService(NotificationManager::class.java).notify(notificationId.hashCode(), notification)
    }
    override fun onNewToken(token: String) { PushRegistration.enqueue(this) }
}
