package ai.obrerel.app

import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.screens.markOnboarded
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import backend.Backend
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.util.concurrent.atomic.AtomicInteger

private val accounts = AtomicInteger()

/** Starts the backend stand-in (once per Robolectric sandbox) and points Api at it. */
fun startStandIns() {
    System.setProperty("obrerel.api", Backend.start())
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
 * While a test runs, each time a wait or an action checks for idle, this runs on the test thread
 * what the main looper would: the queued [effects] and the apply of global state writes. Compose
 * applies those writes through a message on the main looper; once Robolectric drops that message
 * at the end of a test, Compose never posts it again in that sandbox.
 */
class MainThreadWork(private val effects: TestDispatcher? = null) : ExternalResource(), IdlingResource {
    override fun before() { IdlingRegistry.getInstance().register(this) }
    override fun after() { IdlingRegistry.getInstance().unregister(this) }
    override fun getName() = "MainThreadWork"
    override fun isIdleNow() = true.also { effects?.scheduler?.runCurrent(); Snapshot.sendApplyNotifications() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

/**
 * MainActivity under Compose test. Before it opens, the stand-ins run and the previous user is
 * signed out; unless told otherwise a fresh account is signed in and onboarding is done.
 */
class AppRule(private val signedIn: Boolean = true, private val onboarded: Boolean = true) : TestRule {
    /**
     * The app's effects run on a StandardTestDispatcher, not the rule's default unconfined one: a
     * coroutine resuming from another thread (an Api call, a store listener) waits in its queue,
     * so no state write and no frame comes from a background thread.
     */
    private val effects = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(effects)

    var email: String? = null

    private val setup = object : ExternalResource() {
        override fun before() {
            // signInFresh starts the stand-ins and signs the previous user out itself.
            if (signedIn) email = signInFresh() else { startStandIns(); Repo.signOut() }
            if (onboarded) markOnboarded(ApplicationProvider.getApplicationContext())
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(MainThreadWork(effects)).around(compose).apply(base, description)

    /** Waits (up to [ms]) until [ok], letting the app apply its state writes and run its effects between checks. */
    fun until(ms: Long = 10_000, ok: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); ok() }

    /** Waits (up to [ms]) until a node shows [text]. */
    fun waitFor(text: String, substring: Boolean = false, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the node showing [text] in a scrolling screen, scrolled into view first. */
    fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Opens the shell's drawer with the top bar's burger (the clickable beside the menu), then taps [item] in the drawer (the pane). */
    fun drawer(item: String? = null) {
        waitFor("⾕")
        compose.onNode(hasClickAction() and hasAnySibling(hasText("⾕"))).performClick()
        item?.let { tapWhenShown(hasText(it) and hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))) }
    }

    /** Opens the top bar's menu and taps [item] in it. */
    fun menu(item: String) {
        waitFor("⾕")
        compose.onNodeWithText("⾕").performClick()
        tapWhenShown(hasText(item) and hasClickAction())
    }

    /** Taps the node that [matcher] finds once it is on screen (a drawer or menu still opening). */
    fun tapWhenShown(matcher: SemanticsMatcher) {
        compose.waitUntil(10_000) { runCatching { compose.onNode(matcher).assertIsDisplayed() }.isSuccess }
        compose.onNode(matcher).performClick()
    }
}
