/*
 * Tests the Activity screen: the History list with its per-source counts and filter chips, a run's
 * expanding detail, and the Scheduled tab, where a task is paused, run, edited and deleted. Data
 * is made through Api rather than the UI, and the test waits for Repo's flows before reading the
 * screen. Outcomes are checked by on-screen text, by toasts read through ShadowToast, and by the
 * task stored in Repo.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Repo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose

    private fun click(text: String) = c.onNodeWithText(text).performClick()
    /**
     * Waits up to 10 s until no node shows the text, confirming that a filter or a collapse hid
     * something.
     */
    private fun gone(text: String) = c.waitUntil(10_000) { c.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Compares only the latest toast, so each call waits for the toast of the action just taken.
     */
    private fun toast(text: String) = app.until(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** From the app's start: the drawer's Activity link. */
    private fun openActivity() {
        app.drawer("Activity")
        app.waitFor("History")
    }

    /**
     * Creates an hourly cloud task at 09:00 through Api, waits until Repo lists it, and returns
     * its id. tz "UTC" is why the schedule labels below end in UTC.
     */
    private fun schedule(prompt: String): String {
        runBlocking { Api.createSchedule(prompt, "cloud", "09:00", 60, tz = "UTC").getOrThrow() }
        app.until(10_000) { Repo.tasks().value.any { it.prompt == prompt } }
        return Repo.tasks().value.first { it.prompt == prompt }.id
    }

    @Test
    fun historyCountsFiltersOpensAndShowsDetail() {
        runBlocking { Api.launch("find cheap flights to Lisbon").getOrThrow() }
        val id = schedule("check the weather")
        runBlocking { Api.runNow(id).getOrThrow() }
        // Waits up to 60 s for both runs, the launch and the scheduled one, to leave the running
        // status.
        app.until(60_000) { Repo.runs().value.let { r -> r.size == 2 && r.all { it.status != "running" } } }
        openActivity()
        app.waitFor("All · 2")
        // The counts split the two runs by source: one cloud, one scheduled, none from the
        // browser.
        listOf("Cloud · 1", "My browser · 0", "Scheduled · 1").forEach { c.onNodeWithText(it).assertExists() }
        // The Cloud chip hides the scheduled run and keeps the launched one; All brings both back.
        click("Cloud · 1")
        gone("check the weather")
        app.waitFor("find cheap flights to Lisbon")
        click("All · 2")
        app.waitFor("check the weather")

        val run = Repo.runs().value.first { it.source == "cloud" }
        app.tap(run.prompt)
        // The expanded card shows the summary, or the error when the summary is blank.
        app.waitFor(run.summary.ifBlank { run.error })
        app.tap("Details")
        app.waitFor("stats")
        // Matched as a substring, so other text around the steps figure does not matter.
        c.onNodeWithText("steps: ${run.steps}", substring = true).assertExists()
        click("←")
        gone("stats")
        // Tapping the prompt again collapses the card, so Details disappears.
        app.tap(run.prompt)
        gone("Details")
    }

    @Test
    fun scheduledTaskPausesRunsEditsAndDeletes() {
        schedule("check the news")
        openActivity()
        click("Scheduled")
        app.waitFor("check the news")

        // The task card has one toggleable node, the pause switch, which is clicked twice: once to
        // pause, once to resume.
        c.onNode(isToggleable()).performClick()
        toast("Paused")
        app.waitFor("paused", substring = true)
        c.onNode(isToggleable()).performClick()
        toast("Resumed")
        gone("cloud · paused")

        app.tap("Run now")
        toast("Running now — watch it on Home.")
        // The run started here has up to 60 s to finish before its last: line must show.
        app.waitFor("last:", substring = true, ms = 60_000)

        app.tap("Edit")
        // Fields are found by their current text, since the dialog has several editable ones.
        c.onNode(hasSetTextAction() and hasText("check the news")).performTextReplacement("read the headlines")
        c.onNode(hasSetTextAction() and hasText("09:00")).performTextReplacement("07:30")
        click("On days")
        listOf("Sat", "Sun").forEach { c.onNodeWithText(it).performScrollTo().performClick() } // past a 320 dp dialog's edge
        // My browser is stored as the target extension.
        click("My browser")
        click("Save")
        toast("Updated")
        app.waitFor("Sat, Sun · 07:30 UTC")
        val t = Repo.tasks().value.single()
        // Days are numbered from Monday = 1, so Sat and Sun read back as 6L and 7L.
        assertEquals(listOf("read the headlines", "07:30", "extension", listOf(6L, 7L)), listOf(t.prompt, t.atLocal, t.target, t.days))
        app.tap("Edit")
        click("Every N minutes")
        // The every field still holds 60 from schedule(). Switching to every 30 minutes replaces
        // the day list in the label.
        c.onNode(hasSetTextAction() and hasText("60")).performTextReplacement("30")
        click("Save")
        app.waitFor("every 30 min · 07:30 UTC")

        app.tap("Delete")
        // Picks the Delete button inside the confirm dialog, not the card's own Delete.
        c.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        toast("Deleted")
        app.waitFor("Nothing scheduled yet.")
    }
}
