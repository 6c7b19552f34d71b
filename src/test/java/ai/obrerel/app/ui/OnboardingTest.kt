/*
 * Starts the app with AppRule(onboarded = false) so that onboarding shows. Each test finishes it,
 * once by stepping with Next and then Show me and once with Skip. It then waits for "⾕" as the
 * sign that the main shell is up, and checks the local flag through hasOnboarded.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.screens.hasOnboarded
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val app = AppRule(onboarded = false)
    private val c get() = app.compose

    /**
     * True once users/{uid} in Firestore has onboardedAt; Repo.uid!! throws if nobody is signed
     * in.
     */
    private fun onboardedRemotely() = runBlocking {
        FirebaseFirestore.getInstance().collection("users").document(Repo.uid!!).get().await().getLong("onboardedAt") != null
    }

    @Test
    fun nextStepsThroughAndShowMeFinishes() {
        listOf("This is Obrerel", "Describe it in a sentence", "your browser").forEach {
            app.waitFor(it)
            c.onNodeWithText("Next").performClick()
        }
        app.waitFor("Watch one work")
        c.onNodeWithText("Show me").performClick()
        app.waitFor("⾕")
        assertTrue(hasOnboarded(c.activity))
        // The remote mark is polled for up to 5 s rather than checked once.
        app.until(5_000) { onboardedRemotely() }
    }

    @Test
    fun skipFinishesFromTheFirstStep() {
        app.waitFor("This is Obrerel")
        c.onNodeWithText("Skip").performClick()
        app.waitFor("⾕")
        assertTrue(hasOnboarded(c.activity))
    }
}
