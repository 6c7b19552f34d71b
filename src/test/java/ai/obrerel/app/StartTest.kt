/*
 * Runs two Robolectric start-up tests through AppRule: a signed-out start must show the sign-in
 * texts, and a signed-in start must show the shell, whose "⾕" menu reveals the fresh account's
 * email.
 */
package ai.obrerel.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule(signedIn = false)

    @Test
    fun signedOutStartShowsSignIn() {
        app.waitFor("Welcome back")
        app.compose.onNodeWithText("Try for free").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class SignedInStartTest {
    @get:Rule val app = AppRule()

    @Test
    fun signedInStartShowsShellWithEmail() {
        app.waitFor("⾕")
        app.compose.onNodeWithText("⾕").performClick()
        // `email` is set by the rule's setup only when signedIn is true.
        app.waitFor(app.email!!)
    }
}
