/*
 * Drives Api's HTTP calls against the backend, then checks what they leave behind through Repo's
 * flows, which read the store the backend writes. Each test starts from signInFresh and polls with
 * until, because the store's listeners deliver changes asynchronously. Failures are compared by
 * message, since each refused call's exception message is "HTTP" followed by the status code. The
 * tests cover a run's ask, answer and finish cycle, launches refused by quota and plan, template
 * agents and their records, and schedules, documents and connections.
 */
package ai.obrerel.app.data

import ai.obrerel.app.signInFresh
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64

/** Api's calls against the backend stand-in, and what they leave in the store that Repo reads. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * The current month in UTC, formatted yyyy-MM, names the usage document this test writes and
     * the one Repo.usage reads.
     */
    private val month = YearMonth.now(ZoneOffset.UTC).toString()

    /**
     * Polls f every 50 ms for up to 10 s and returns its first non-null result, so returning null
     * means "not yet". On timeout it throws an AssertionError naming what, which fails the test
     * like an assert.
     */
    private fun <T : Any> until(what: String, f: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) { f()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Waits for the Repo.live() entry of run id that also satisfies f, such as the first moment it
     * has an awaiting question or reaches status done.
     */
    private fun live(id: String, f: (Live) -> Boolean) = until("live $id") { Repo.live().value.firstOrNull { it.runId == id && f(it) } }

    /**
     * The failure's message, or null when r succeeded, so assertEquals("HTTP 404", fails(...))
     * also fails if the call unexpectedly worked.
     */
    private fun fails(r: Result<*>) = r.exceptionOrNull()?.message

    @Test
    fun runAsksWaitsForTheAnswerAndFinishes() = runBlocking {
        signInFresh()
        // launch returns the new run's id, which keys both the live entry and the finished run
        // record.
        val id = Api.launch("Find three used bikes on bikes.example and ask me which one to keep").getOrThrow()
        val asking = live(id) { it.awaiting != null }
        assertEquals("Which one to keep?", asking.awaiting!!["question"])
        assertTrue(asking.log.any { it["kind"] == "step" && it["url"].toString().startsWith("https://bikes.example/") })
        // A PNG file starts with the byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
        // of the decoded frame show that the screenshot is a PNG.
        assertEquals("PNG", String(Base64.getDecoder().decode(asking.frame), 1, 3))
        // The answer goes through Repo and carries no run id; this run is the only one waiting at
        // this point.
        Repo.respondToRun("the blue one")
        val done = live(id) { it.status == "done" }
        // The log keeps the answer as its own entry and ends with a done entry.
        assertTrue(done.log.any { it["kind"] == "answer" && it["text"] == "the blue one" } && done.log.last()["kind"] == "done")
        // The finished run is a separate record in Repo.runs(), so it is polled for apart from the
        // live entry.
        val run = until("run") { Repo.runs().value.firstOrNull { it.id == id && it.status == "done" } }
        assertTrue(run.summary.contains("the blue one") && run.steps >= 3 && run.newItems > 0)
        // The wait takes the first positive cloud count for the month, and the assert pins it to
        // exactly 1 for this single run.
        assertEquals(1L, until("usage") { Repo.usage(month).value?.cloud?.takeIf { it > 0 } })
    }

    @Test
    fun stopAndTheRefusedLaunches() = runBlocking {
        signInFresh()
        val id = Api.launch("Read the news, then ask me before posting").getOrThrow()
        live(id) { it.status == "awaiting" }
        // Stopped while the run awaits its answer, so the summary counts the two steps taken
        // before the stop.
        Api.stopRun(id).getOrThrow()
        assertEquals("Stopped after 2 steps.", until("stopped") { Repo.runs().value.firstOrNull { it.status == "stopped" } }.summary)
        assertEquals("HTTP 404", fails(Api.stopRun("no-such-run")))
        // The month's cloud minutes used up, as the backend counts them.
        Repo.db.document("users/${Repo.uid}/usage/$month").set(mapOf("cloud" to 30)).await()
        // With 30 cloud minutes used, status reports a cap of 30, so the next cloud launch is
        // refused with 402.
        assertEquals(30, Api.status().getOrThrow().getInt("cloudCap"))
        assertEquals("HTTP 402", fails(Api.launch("Look up the tides")))
        // An unknown agent id answers 404 here even with the quota spent.
        assertEquals("HTTP 404", fails(Api.launch("Look up the tides", agentId = "no-such-agent")))

        // Signing in as a guest switches Repo.uid, so the usage written above is not the guest's.
        // A free prompt is refused with 403, an unknown demo id gets 404, and a known demo
        // launches.
        Repo.signInAsGuest()
        assertEquals("HTTP 403", fails(Api.launch("Look up the tides")))
        assertEquals("HTTP 404", fails(Api.launch("Look up the tides", demoTaskId = "no-such-example")))
        assertTrue(Api.launch("Find a quick dinner", demoTaskId = "quick-dinner").isSuccess)
        assertEquals("guest", Api.status().getOrThrow().getString("plan"))
        // Once signed out, even status answers 401.
        Repo.signOut()
        assertEquals("HTTP 401", fails(Api.status()))
    }

    @Test
    fun agentFromATemplateFillsItsRecords() = runBlocking {
        signInFresh()
        // Collects the field types of every template; the assert requires all nine kinds to appear
        // somewhere in the catalogue.
        val types = Api.templates().getOrThrow().flatMap { t -> t.fields.map { it.type } }
        assertTrue(types.containsAll(listOf("section", "text", "number", "textarea", "select", "tiers", "tags", "upload", "directories")))
        assertEquals("HTTP 404", fails(Api.createAgent("no-such-template", "x", emptyMap())))
        // Creates an agent from the job-scout template with a minimum salary of 60000, then
        // renames it; the run launched next reports the new name as its botName.
        val agentId = Api.createAgent("job-scout", "Scout", mapOf("role" to "analyst", "minSalary" to 60000L), "specs", "blue").getOrThrow()
        Api.patchAgent(agentId, mapOf("role" to "data analyst", "minSalary" to 60000L), name = "Porto scout").getOrThrow()
        val id = Api.launch("Find data analyst jobs in Porto", agentId = agentId).getOrThrow()
        assertEquals("Porto scout", live(id) { it.status == "done" }.botName)
        // Each new item of the run becomes one record, so the record count equals the run's
        // newItems. Records respect the 60000 minimum and carry the agent's current name.
        val records = Api.records(agentId).getOrThrow()
        assertEquals(until("run") { Repo.runs().value.firstOrNull { it.id == id && it.status == "done" } }.newItems, records.size.toLong())
        assertEquals("found", records.first().status)
        assertTrue(records.first().fields.getValue("salary").toLong() >= 60000 && records.first().byAgentName == "Porto scout")
        // A delete answers 204 with no body: Api's empty-object success.
        assertTrue(Api.deleteAgent(agentId).isSuccess)
        // After the delete, the lookup of the agent's records answers 404.
        assertEquals("HTTP 404", fails(Api.records(agentId)))
    }

    @Test
    fun schedulesDocumentsAndApps() = runBlocking {
        signInFresh()
        // A daily (1440-minute) schedule at 07:30 on days 1 and 3. The store hands whole numbers
        // back as Long, hence listOf(1L, 3L).
        Api.createSchedule("Check the tides", "cloud", "07:30", 1440, days = listOf(1, 3)).getOrThrow()
        val task = until("task") { Repo.tasks().value.firstOrNull() }
        assertTrue(task.days == listOf(1L, 3L) && task.nextRunAt > System.currentTimeMillis())
        // Patching to every 60 minutes also clears the day list, as the ran.days check shows.
        Api.patchSchedule(task.id, every = 60).getOrThrow()
        // runNow runs the task at once: its doneCount goes to 1, it gains a last summary, and its
        // run is recorded with source scheduled.
        Api.runNow(task.id).getOrThrow()
        val ran = until("run now") { Repo.tasks().value.firstOrNull { it.doneCount == 1L } }
        assertTrue(ran.days.isEmpty() && ran.everyMinutes == 60L && ran.lastRunSummary.isNotBlank())
        assertEquals("scheduled", until("scheduled run") { Repo.runs().value.firstOrNull() }.source)
        Api.deleteSchedule(task.id).getOrThrow()
        // Once the task is deleted, running it answers 404.
        assertEquals("HTTP 404", fails(Api.runNow(task.id)))

        val pid = Repo.createProfile("Work", "")
        // The document body must be base64; a string that does not decode is refused with 400.
        assertEquals("HTTP 400", fails(Api.addDocument(pid, "cv.txt", "text/plain", "not base64!")))
        Api.addDocument(pid, "cv.txt", "text/plain", Base64.getEncoder().encodeToString("hello".toByteArray())).getOrThrow()
        val doc = Api.documents(pid).getOrThrow().single()
        // size is the decoded length: "hello" is 5 bytes.
        assertEquals(5L, doc.size)
        Api.deleteDocument(pid, doc.id).getOrThrow()
        assertTrue(Api.documents(pid).getOrThrow().isEmpty())

        // connectionLink returns a sign-in URL and a connection id. The connection stays INITIATED
        // until the URL is fetched, then lists as ACTIVE for that profile.
        val (url, cid) = Api.connectionLink("mail", pid).getOrThrow()
        assertEquals("INITIATED", Api.connectionStatus(cid).getOrThrow())
        URL(url).readText() // the browser's visit to the sign-in page
        assertEquals(listOf(Connection("mail", pid, "ACTIVE")), Api.connectionsList(listOf(pid)).getOrThrow().connected)
        // Disconnecting the one active mail connection is expected to return 1.
        assertEquals(1, Api.connectionDisconnect("mail", pid).getOrThrow())
    }
}
