package ai.obrerel.app

import ai.obrerel.app.data.ObrerelMessagingService
import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp

/**
 * The application class. It is the one place that has a [Context] before any
 * Activity exists, and the messaging setup needs one.
 *
 * It does two things:
 * • initializes Firebase, so the push pipeline can start;
 * • creates the notification channel that incoming pushes are posted to.
 */
class ObrerelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize Firebase explicitly so the push pipeline is ready before use.
        FirebaseApp.initializeApp(this)
        // Application.onCreate runs on every process start, even one started only to deliver a
        // push, so the channel exists before anything posts to it.
        ObrerelMessagingService.ensureChannel(this)
    }
}
