package ai.obrerel.app

import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.screens.markOnboarded
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.util.concurrent.atomic.AtomicInteger

private val accounts = AtomicInteger()

/** Starts the backend stand-in once and points Api at it. */
fun startStandIns() {
    if (System.getProperty("obrerel.api") == null) System.setProperty("obrerel.api", Backend.start())
}

/** Signs a new account in (a fresh email each call) and returns its email. */
fun signInFresh(): String {
    startStandIns()
    Repo.signOut()
    val email = "user${accounts.incrementAndGet()}-${System.nanoTime()}@example.com"
    runBlocking { Repo.signUp(email, "secret1") }
    return email
}

/**
 * MainActivity under Compose test. Before it opens, the stand-ins run and the previous user is
 * signed out; unless told otherwise a fresh account is signed in and onboarding is done.
 */
class AppRule(private val signedIn: Boolean = true, private val onboarded: Boolean = true) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    var email: String? = null

    private val setup = object : ExternalResource() {
        override fun before() {
            startStandIns()
            Repo.signOut()
            if (signedIn) email = signInFresh()
            if (onboarded) markOnboarded(ApplicationProvider.getApplicationContext())
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    /** Waits (up to [ms]) until a node shows [text]. */
    fun waitFor(text: String, substring: Boolean = false, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
