/*
 * Tests the app shell: the drawer opening and closing, where its links and the menu lead, and
 * Home's compact mode. until() retries an assertion for up to 10 s, since assertions throw while
 * the UI is still settling.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Api
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough for Home's live view
class ShellTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose

    private fun until(check: () -> Unit) = c.waitUntil(10_000) { runCatching(check).isSuccess }

    @Test
    fun drawerOpensAndClosesAndItsLinksAndMenuGoWhereTheySay() {
        app.drawer()
        until { c.onNodeWithText("YOUR OBREREL").assertIsDisplayed() }
        c.onNodeWithText("‹").performClick()
        // The drawer is checked as not displayed rather than as gone from the tree.
        until { c.onNodeWithText("YOUR OBREREL").assertIsNotDisplayed() }
        app.drawer("Activity")
        app.waitFor("History")
        app.drawer("Identities")
        app.waitFor("Everywhere")
        app.drawer("Home")
        app.waitFor("Launch Astari")
        app.menu("Account & settings")
        app.waitFor("Step ceiling")
    }

    @Test
    fun homeCompactModeHidesTheTopBar() {
        // A run is launched through Api directly so that Home has a live view with its "⤢"
        // control; getOrThrow fails the test if the launch fails.
        runBlocking { Api.launch("look around and ask me which one to keep").getOrThrow() }
        app.waitFor("⤢")
        c.onNodeWithText("⤢").performClick()
        // In compact mode the top bar, with its "⾕", is gone. "✕" leaves compact mode and brings
        // it back.
        c.waitUntil(10_000) { c.onAllNodesWithText("⾕").fetchSemanticsNodes().isEmpty() }
        c.onNodeWithText("✕").performClick()
        app.waitFor("⾕")
    }
}
