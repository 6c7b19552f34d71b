/*
 * Drives the agent screens from the drawer: the template gallery, creating a General Astari and a
 * template agent through their forms, renaming one in Settings, a failed save, the record list
 * with its chips, paging and link, and deletion. Agents needed as setup come from Api. Results are
 * checked in Repo's agents and molgs flows or on screen. Form fields are addressed by position
 * among editable nodes, so the indices follow each form's field order.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Api
import ai.obrerel.app.data.Repo
import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentsTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose

    /**
     * Waits for the text, takes the first matching node and scrolls to it, ignoring the failure
     * when it is not in a scrollable container, then clicks.
     */
    private fun tap(text: String) { app.waitFor(text); c.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * The i-th editable node on screen; unlike tap, a failed scroll here fails the test.
     */
    private fun type(i: Int, s: String) = c.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(s)
    /**
     * Creates a job-scout agent named Scout with role dev through Api and returns its id.
     */
    private fun agent(): String = runBlocking { Api.createAgent("job-scout", "Scout", mapOf("role" to "dev")).getOrThrow() }

    @Test
    fun galleryListsTheTemplates() {
        app.drawer("+ New agent")
        // Every template name in the bundled resource file must appear in the gallery, and General
        // Astari must appear as well.
        val ts = JSONObject(javaClass.getResource("/backend/agent-templates.json")!!.readText()).getJSONArray("templates")
        for (i in 0 until ts.length()) app.waitFor(ts.getJSONObject(i).getString("name"))
        c.onNodeWithText("General Astari").assertExists()
    }

    @Test
    fun generalAstariIsCreatedAndListed() {
        app.drawer("+ New agent"); tap("General Astari")
        type(0, "Scout"); type(1, "Check the news")
        tap("Create")
        // A General Astari is stored as a molg, with the second field as its instructions.
        app.until { Repo.molgs().value.any { it.name == "Scout" && it.instructions == "Check the news" } }
        // Back on Home with it picked in the launcher: the drawer's and the launcher's "Scout".
        c.waitUntil(10_000) { c.onAllNodesWithText("Scout").fetchSemanticsNodes().size == 2 }
        // The reopened drawer is expected to show general for it.
        app.drawer(); c.onNodeWithText("general").assertExists()
    }

    @Test
    fun agentFromTemplateIsCreatedReopenedEditedAndSaved() {
        app.drawer("+ New agent"); tap("Job scout")
        // Create stays disabled until the form is filled.
        c.onNodeWithText("Create").assertIsNotEnabled()
        // Indices 1 to 4 are role, a location added with Add, the minimum salary and the pitch;
        // "60,000" is saved as the number 60000.
        type(1, "Analyst"); type(2, "Remote"); tap("Add"); type(3, "60,000"); type(4, "Hi")
        // Tapping Junior then Senior leaves Senior as the level, so only one level is kept; Eager
        // is stored lowercase as the pace.
        tap("Junior"); tap("Senior"); tap("Eager")
        c.onNodeWithText("Create").assertIsEnabled().performClick()
        app.until { Repo.agents().value.isNotEmpty() }
        val s = Repo.agents().value.single().settings
        // dailyCap comes out as 40 without the form touching it.
        assertEquals("Analyst|[Remote]|60000|Hi|Senior|eager|40",
            listOf("role", "locations", "minSalary", "pitch", "level", "pace", "dailyCap").joinToString("|") { "${s[it]}" })
        app.drawer("Job scout"); tap("Settings"); app.waitFor("Remote")
        // In Settings, field 0 is the name.
        type(0, "Scout two"); tap("Save")
        app.until { Repo.agents().value.single().name == "Scout two" }
    }

    @Test
    fun failedSaveShowsItsErrorAndKeepsTheScreen() {
        val id = agent(); app.drawer("Scout"); tap("Settings")
        // The agent is deleted behind the open screen, so Save answers 404; the error shows and
        // Save stays enabled for another try.
        runBlocking { Api.deleteAgent(id).getOrThrow() }
        type(0, "Gone"); tap("Save")
        app.waitFor("HTTP 404"); c.onNodeWithText("Save").assertIsEnabled()
    }

    @Test
    fun recordsListWithChipsPagingAndLink() {
        val id = agent()
        // "Scan web" finds four items a run: seven runs make 28 records, three past the first page.
        runBlocking { repeat(7) { Api.launch("Scan web", agentId = id).getOrThrow() } }
        app.until(30_000) { Repo.runs().value.count { it.status == "done" } == 7 }
        app.drawer("Scout"); app.waitFor("28 total")
        // 28 records minus 3 older leaves 25 on the first page. Open starts an activity that must
        // carry an https address.
        tap("Found"); tap("Show more  (3 older)"); tap("Scan web #1"); tap("Open ↗")
        // The started intent is read from the application's shadow.
        assert(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString!!.startsWith("https://"))
    }

    @Test
    fun agentIsDeletedAfterConfirming() {
        agent(); app.drawer("Scout"); tap("Delete")
        // The last Delete node is the confirm dialog's button, below the screen's own.
        app.waitFor("Delete Scout?"); c.onAllNodesWithText("Delete").onLast().performClick()
        app.until { Repo.agents().value.isEmpty() }
    }
}
