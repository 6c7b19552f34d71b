/*
 * Exercises Home from a signed-in start. It covers launching a run and following it live, stopping
 * it, and answering its question, plus scheduling, demo tasks and input hints. It also covers the
 * card shown for an unreadable store document and launching a picked Astari. Each test begins once
 * the Launch Astari button shows, acts through visible text, and checks either the screen or
 * Repo's flows.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
    /**
     * onNode needs exactly one editable node, so this only works while the prompt field is the
     * sole one; the answer field is reached by index below.
     */
    private fun type(t: String) = c.onNode(hasSetTextAction()).performTextInput(t)
    /**
     * Defaults to a 30 s wait.
     */
    private fun until(ms: Long = 30_000, ok: () -> Boolean) = app.until(ms, ok)

    /**
     * Every test first waits for the launcher, so Home has loaded.
     */
    @Before fun home() = app.waitFor("Launch Astari")

    /** Launches a run that asks, and waits (no race with the stand-in's steps) until it waits for its answer. */
    private fun launchAsking() {
        type("Compare two laptops, ask me which one")
        click("Launch Astari")
        app.waitFor("awaiting", ms = 30_000) // its tab in the runs row
        app.waitFor("waiting for your answer")
    }

    @Test
    fun launchedRunShowsLiveIsStoppedWhileItAsksAndAnotherIsAnsweredAndFinishes() {
        launchAsking()
        // The live frame appears as an image described as current page.
        c.waitUntil(10_000) { c.onAllNodesWithContentDescription("current page").fetchSemanticsNodes().isNotEmpty() }
        // The first run is stopped while waiting for its answer, and its status then reads stopped
        // with its step.
        click("Stop")
        app.waitFor("stopped · step", substring = true, ms = 30_000)
        launchAsking()
        // The answer box is the second editable node after the prompt; the reply is echoed into
        // the log behind ↳.
        c.onAllNodes(hasSetTextAction())[1].performTextInput("the lighter one")
        click("Send answer")
        app.waitFor("↳ the lighter one", ms = 30_000)
        app.waitFor("done · step", substring = true, ms = 30_000)
    }

    @Test
    fun schedulesDailyAndOnChosenDays() {
        // The default schedule is daily: every 1440 minutes, with no chosen days.
        click("Schedule"); type("Check the news"); click("Schedule run")
        until { Repo.tasks().value.any { it.prompt == "Check the news" && it.everyMinutes == 1440L && it.days.isEmpty() } }
        app.waitFor("Schedule run")
        // Switches from Daily to chosen days and picks Tuesday and Thursday, stored as 2 and 4.
        type("Water the plants"); click("Daily"); click("On chosen days"); click("Tue"); click("Thu")
        // Opens the time picker on 09:00 and confirms it unchanged.
        click("09:00"); click("OK")
        click("Schedule run")
        until { Repo.tasks().value.any { it.prompt == "Water the plants" && it.days == listOf(2L, 4L) && it.atLocal == "09:00" } }
    }

    @Test
    fun demoTaskLaunches() {
        // Waits for the demo tasks to load, then launches the first one by its title.
        until { Repo.demoTasks().value != null }
        val t = Repo.demoTasks().value!!.first()
        click(t.title)
        until { Repo.live().value.isNotEmpty() }
        app.waitFor("Astari", ms = 30_000)
    }

    @Test
    fun hintsForBlankPromptAndNoDays() {
        click("Launch Astari")
        app.waitFor("Describe a task", substring = true)
        // Chosen days with none picked is refused with its own hint.
        click("Schedule"); type("Water the plants"); click("Daily"); click("On chosen days"); click("Schedule run")
        app.waitFor("Pick at least one day.")
    }

    @Test
    fun storeErrorShowsCard() {
        // A live document whose log is a string instead of a list; Home shows an error card naming
        // the path live/bad.
        FirebaseFirestore.getInstance().collection("users").document(Repo.uid!!).collection("live").document("bad")
            .set(mapOf("startedAt" to 1L, "log" to "not a list"))
        app.waitFor("live/bad:", substring = true)
    }

    @Test
    fun astariOpenedFromDrawerArrivesPreselectedAndIsNotScheduledWithoutATask() {
        // Creates the Astari named Scout directly through Repo, so the drawer can list it.
        runBlocking { Repo.createMolg("Scout", "Look around.") }
        app.drawer("Scout")
        until { c.onAllNodesWithText("Scout").fetchSemanticsNodes().size == 2 } // the rail's and the launcher's
        click("Schedule"); click("Schedule run") // a schedule can't carry the Astari, so a blank prompt is refused
        app.waitFor("Describe a task", substring = true)
        assert(Repo.tasks().value.isEmpty())
        click("Run now")
        click("Launch Astari") // a blank prompt runs a picked Astari's standing orders
        // The run launched from a blank prompt carries Scout as its botName.
        until { Repo.live().value.any { it.botName == "Scout" } }
    }
}
