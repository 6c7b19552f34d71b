package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentsTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose

    private fun tap(text: String) { app.waitFor(text); c.onNodeWithText(text).performClick() }
    /** Opens the drawer with the top bar's burger (its first clickable) and taps [text] in it. */
    private fun drawer(text: String) { app.waitFor("⾕"); c.onAllNodes(hasClickAction()).onFirst().performClick(); tap(text) }
    private fun type(i: Int, s: String) = c.onAllNodes(hasSetTextAction())[i].performTextReplacement(s)

    @Test
    fun generalAstariIsCreatedAndListed() {
        drawer("+ New agent"); tap("General Astari")
        type(0, "Scout"); type(1, "Check the news")
        tap("Create")
        app.waitFor("general")
        c.onNodeWithText("Scout").assertExists()
        val m = Repo.molgs().value.single()
        assert(m.name == "Scout" && m.instructions == "Check the news")
    }
}
