package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home from the app's start; a tall screen keeps the whole list composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose
    private fun click(t: String) = c.onNodeWithText(t).performClick()
    private fun type(t: String) = c.onNode(hasSetTextAction()).performTextInput(t)
    private fun until(ms: Long = 30_000, ok: () -> Boolean) = c.waitUntil(ms) { ok() }

    @Before fun home() = app.waitFor("Launch Astari")

    @Test
    fun hintsForBlankPromptAndNoDays() {
        click("Launch Astari")
        app.waitFor("Describe a task", substring = true)
        click("Schedule"); type("Water the plants"); click("Daily"); click("On chosen days"); click("Schedule run")
        app.waitFor("Pick at least one day.")
    }

    @Test
    fun storeErrorShowsCard() {
        FirebaseFirestore.getInstance().collection("users").document(Repo.uid!!).collection("live").document("bad")
            .set(mapOf("startedAt" to 1L, "log" to "not a list"))
        app.waitFor("live/bad:", substring = true)
    }

    @Test
    fun astariOpenedFromDrawerArrivesPreselected() {
        runBlocking { Repo.createMolg("Scout", "Look around.") }
        app.waitFor("Scout")
        c.onRoot().performTouchInput { swipeRight() }
        click("Scout")
        until { c.onAllNodesWithText("Scout").fetchSemanticsNodes().size == 2 }
    }
}
