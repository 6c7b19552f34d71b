/*
 * Checks the push wiring. A signed-in start stamps the account document and asks for the
 * notification permission, and ObrerelMessagingService stores a new token on the account and turns
 * a data message into a notification. Both tests read the account straight from Firestore and
 * poll, since these writes land asynchronously.
 */
package ai.obrerel.app.data

import ai.obrerel.app.AppRule
import android.Manifest
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val app = AppRule()

    /**
     * Reads one field of users/{uid} with a blocking get; Repo.uid must already be set, which the
     * signed-in AppRule provides.
     */
    private fun account(field: String) = runBlocking {
        FirebaseFirestore.getInstance().collection("users").document(Repo.uid!!).get().await().get(field)
    }

    @Test
    fun signInPingsTheProfileAndAsksForNotifications() {
        app.until(10_000) { account("lastSeenAt") != null }
        app.until(10_000) {
            // The request is read off the activity's shadow, so the test passes once the app has
            // asked, without anything being granted.
            shadowOf(app.compose.activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.POST_NOTIFICATIONS) == true
        }
    }

    @Test
    fun serviceSavesTheTokenAndShowsMessagesOnTheChannel() {
        // The service is built directly rather than through message delivery, so its callbacks are
        // called by hand.
        val service = Robolectric.buildService(ObrerelMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        app.until(10_000) { account("pushToken") == "token-1" }
        // Title and body travel as data entries, and the posted notification's title comes from
        // the title entry.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "Run finished").addData("body", "3 new items").build())
        val manager = service.getSystemService(NotificationManager::class.java)!!
        // ObrerelApp made the channel at start.
        assertEquals("Runs", manager.getNotificationChannel(ObrerelMessagingService.CHANNEL_ID).name)
        // single() also checks that exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(ObrerelMessagingService.CHANNEL_ID, posted.channelId)
        assertEquals("Run finished", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
    }
}
