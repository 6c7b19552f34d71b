/*
 * Turns push traffic into app behaviour. A refreshed token is handed to Repo for the signed-in
 * user, and each incoming message that has a title becomes a notification on the "runs" channel.
 * On Android O and later, ensureChannel must have created that channel before these notifications
 * can appear.
 */
package ai.obrerel.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives pushes: a new token is saved for the user, a message is shown on the app's channel. */
class ObrerelMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The write is a suspend call, so it runs on an IO coroutine. savePushToken returns
        // without writing while no one is signed in.
        CoroutineScope(Dispatchers.IO).launch { Repo.savePushToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A title is required: the notification part wins over the data payload, and with neither
        // present the message is dropped.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: ""
        // The body falls back to an empty string, so a title-only message still shows.
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        // Without the notification permission nothing is shown.
        runCatching { NotificationManagerCompat.from(this).notify(message.messageId.hashCode(), n) }
    }

    companion object {
        const val CHANNEL_ID = "runs"

        /**
         * Notification channels exist only from API 26 (O). Creating a channel again with the same
         * id does not add a second one, so calling this more than once is harmless.
         */
        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            ctx.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Runs", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
