/*
 * Drives the sign-in screen from a signed-out start: creating an account, signing out and back in,
 * the message each failed submission shows, and guest entry. Each test types into the Email and
 * Password fields, taps a button, and confirms the outcome by waiting for text, mostly in the menu
 * opened from the node labelled ⾕.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import ai.obrerel.app.signInFresh
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * signedIn = false starts the app on the sign-in screen.
     */
    @get:Rule val app = AppRule(signedIn = false)
    private val c get() = app.compose

    /**
     * Replaces both fields' text rather than appending, so each submit overwrites the previous
     * attempt.
     */
    private fun submit(email: String, password: String, button: String = "Sign in") {
        c.onNodeWithText("Email").performTextReplacement(email)
        c.onNodeWithText("Password").performTextReplacement(password)
        app.tap(button)
    }

    private fun openMenu() {
        app.waitFor("⾕")
        c.onNodeWithText("⾕").performClick()
    }

    @Test
    fun createAccountSignOutAndSignInAgain() {
        // nanoTime makes the address unique, so no account with it can exist yet.
        val email = "new-${System.nanoTime()}@example.com"
        app.tap("Create an account")
        submit(email, "secret1", "Create account")
        openMenu()
        app.waitFor(email)
        c.onNodeWithText("Sign out").performClick()
        app.waitFor("Welcome back")
        submit(email, "secret1")
        openMenu()
        app.waitFor(email)
    }

    @Test
    fun formErrorsAreMapped() {
        // signInFresh returns the new account's email; signing out leaves an address that is known
        // to be taken.
        val taken = signInFresh()
        Repo.signOut()
        // "secret1" has 7 characters, so only the blank email triggers this hint.
        submit("", "secret1")
        app.waitFor("Enter an email and a password of at least 6 characters.")
        submit(taken, "wrong-one")
        app.waitFor("Wrong email or password.")
        submit("nobody-${System.nanoTime()}@example.com", "secret1")
        app.waitFor("No account with that email.")
        submit("not-an-email", "secret1")
        app.waitFor("That email doesn't look right.")
        app.tap("Create an account")
        // Creating an account with the taken address gives the duplicate message.
        submit(taken, "secret1", "Create account")
        app.waitFor("An account with that email already exists.")
    }

    @Test
    fun guestGetsInWithoutEmail() {
        app.tap("Try for free")
        openMenu()
        // The guest test passes once "—" shows in the menu, where the other tests wait for the
        // email.
        app.waitFor("—")
    }
}
