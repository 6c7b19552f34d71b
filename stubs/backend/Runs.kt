// STAND-IN for the backend's run machinery (the real one drives a browser or a computer on other
// machines). A launched run is advanced here by plain code, step by step, from its prompt: log
// lines, the current action, a small frame, an optional question that waits for the app's reply,
// stop, and the end with summary, records for an agent's run, and usage counted.
package backend

import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit.MILLISECONDS

internal object Runs {
    /** The pause between two steps of a run. */
    const val STEP_MS = 300L
    /** How long a question waits for its answer before the run fails. */
    const val ANSWER_MS = 10 * 60_000L
    private val jobs = ConcurrentHashMap<String, Job>()

    fun launch(r: Req): JSONObject {
        val b = r.body
        val id = start(r.uid, r.guest, b.optString("prompt").trim(), b.optString("target"), b.str("agentId"), b.str("molgId"), b.str("profileId"), b.str("demoTaskId"), null)
        return JSONObject().put("queueId", id)
    }

    fun stop(uid: String, id: String): JSONObject {
        read("users/$uid/runs/$id") ?: throw Http(404, "No such run.")
        jobs[id]?.let { j -> Backend.exec.execute { j.end("stopped") } }
        return JSONObject()
    }

    /** Checks the launch against the account, writes the run and its live doc, and starts it; returns its id. */
    fun start(uid: String, guest: Boolean, prompt: String, target: String, agentId: String?, molgId: String?, profileId: String?, demoTaskId: String?, taskId: String?): String {
        if (prompt.isEmpty()) throw Http(400, "Say what the run should do.")
        val agent = agentId?.let { read("users/$uid/agents/$it") ?: throw Http(404, "No such agent.") }
        val molg = molgId?.let { read("users/$uid/molgs/$it") ?: throw Http(404, "No such Astari.") }
        if (demoTaskId != null && (read("config/demoTasks")?.get("tasks") as? List<*>).orEmpty().none { (it as Map<*, *>)["id"] == demoTaskId }) {
            throw Http(404, "No such example.")
        }
        val account = Backend.account(uid, guest)
        val plan = Backend.plan(account)
        if (plan["demoOnly"] == true && demoTaskId == null) throw Http(403, "A guest can run the examples only. Create an account to run your own tasks.")
        val pool = if (target == "extension" || target == "desktop") target else "cloud"
        val usage = read("users/$uid/usage/${month()}")
        val used = if (pool != "cloud") usage.num("extension") + usage.num("desktop") else if (plan["lifetime"] == true) account.num("lifetimeCloud") else usage.num("cloud")
        val cap = if (pool != "cloud") plan.num("browser") else plan.num("cloud") + account.num("bonusCloud")
        if (used >= cap) throw Http(402, "No $pool minutes left on the ${plan["label"]} plan ($used of $cap used).")

        val id = col("users/$uid/runs").document().id
        val bot = agent ?: molg
        val source = if (taskId != null) "scheduled" else pool
        val profile = profileId ?: bot?.get("profileId") as String?
        ref("users/$uid/runs/$id").set(mapOf(
            "status" to "running", "prompt" to prompt, "summary" to "", "error" to "", "steps" to 0, "source" to source,
            "agentId" to agentId, "profileId" to profile, "startedAt" to now(), "finishedAt" to 0, "newItems" to 0,
            "net" to mapOf("pages" to 0, "bytes" to 0),
        ))
        ref("users/$uid/live/$id").set(mapOf(
            "runId" to id, "queueId" to id, "status" to "queued", "action" to "Waiting for a browser", "stepNo" to 0,
            "botName" to (bot?.get("name") ?: "Astari"), "botAvatar" to (bot?.get("avatar") ?: mapOf("feature" to "plain", "color" to "sea")),
            "source" to source, "startedAt" to now(), "frame" to "", "awaiting" to null, "log" to emptyList<Any>(),
        ))
        // What the run knows besides its prompt becomes lines of its own.
        val extra = ArrayList<Move>()
        profile?.let { read("users/$uid/profiles/$it") }?.let { extra += Move("say", "Working as *${it["name"]}*.") }
        (molg?.get("instructions") as String?)?.takeIf { it.isNotBlank() }?.let { extra += Move("say", "Following ${molg!!["name"]}'s instructions: ${it.take(120)}") }
        (agent?.get("settings") as Map<*, *>?)?.filterValues { it != null && it.toString().isNotBlank() }?.takeIf { it.isNotEmpty() }?.let { s ->
            extra += Move("say", "Settings: " + s.entries.joinToString(", ") { (k, v) -> "$k = ${(v as? List<*>)?.joinToString(" / ") ?: v}" })
        }
        val maxSteps = ((read("users/$uid")?.get("prefs") as Map<*, *>?)?.get("maxSteps") as? Number)?.toInt() ?: 100
        val job = Job(uid, id, prompt, pool, agentId, agent, taskId, extra, maxSteps)
        jobs[id] = job
        Backend.exec.schedule({ job.tick() }, STEP_MS, MILLISECONDS)
        return id
    }

    class Move(val kind: String, val text: String, val url: String = "")

    private val WORD = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*")
    private val SITE = Regex("\\bhttps?://[^\\s]+|\\b[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}\\b", RegexOption.IGNORE_CASE)
    private val SPLIT = Regex("[.;!?]+(\\s+|$)|\\n+|,?\\s+then\\s+|,\\s*and\\s+", RegexOption.IGNORE_CASE)
    private val ASK = Regex("\\bask me\\b|\\bconfirm\\b", RegexOption.IGNORE_CASE)
    private val STOP = ("the and for with from then that this what which when where who how into onto about please find look " +
        "check tell give show you your are can should could would will each them their there some any all also just ask confirm " +
        "under over one two three sum up lines list what's it's i'm don't let's next").split(' ').toSet()

    /** The words that say what to look for (addresses left out). */
    fun keywords(s: String) = WORD.findAll(s.replace(SITE, " ")).map { it.value.lowercase() }.filter { it.length > 2 && it !in STOP }.distinct().toList()

    private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

    /** One run as it goes: its plan from the prompt, what it has done, and its end. */
    class Job(
        private val uid: String, private val id: String, private val prompt: String, private val pool: String,
        private val agentId: String?, private val agent: Map<String, Any?>?, private val taskId: String?, extra: List<Move>, maxSteps: Int,
    ) {
        private val live = ref("users/$uid/live/$id")
        private val log = ArrayList<Map<String, Any?>>()
        private val started = now()
        private val site = SITE.find(prompt)?.value
        private val host = site?.substringAfter("://")?.substringBefore('/')?.lowercase() ?: "search.example"
        private val clauses = prompt.split(SPLIT).map { ASK.split(it, 2)[0].trim().removeSuffix(" and").trimEnd(',', ' ') }.filter { it.isNotEmpty() }.ifEmpty { listOf(prompt) }
        private val words = keywords(prompt)
        /** What the run finds: more for a prompt with more to look for, none for one with nothing. */
        private val items = if (words.isEmpty()) 0 else words.sumOf { it.length } % 4 + 1
        private val plan = ArrayDeque<Move>()
        private val pages = LinkedHashSet<String>()
        private var stepNo = 0
        private var bytes = 0L
        private var asked = 0
        private var answer: String? = null
        private var waiting: ListenerRegistration? = null
        private var over = false

        private fun url(s: String) = SITE.find(s)?.value?.let { if (it.contains("://")) it else "https://$it" } ?: keywords(s).joinToString(if (site != null) "-" else "+").let { if (site != null) "https://$host/$it" else "https://$host/?q=$it" }

        init {
            plan += Move("step", "Open $host", if (site != null) "https://$host/" else url(prompt))
            plan += extra
            clauses.take((maxSteps - 1).coerceIn(1, 6)).forEach { plan += Move("step", cap(it), url(it)) }
            val pageCount = plan.filter { it.kind == "step" }.map { it.url }.toSet().size
            plan += Move("say", "Looked through **$pageCount** ${if (pageCount == 1) "page" else "pages"} about *${words.take(4).joinToString(", ").ifEmpty { "it" }}*: **$items** worth keeping.")
            if (ASK.containsMatchIn(prompt) || prompt.endsWith("?")) plan += Move("ask", question())
        }

        private fun question(): String {
            val tail = ASK.split(prompt, 2).getOrNull(1)?.trim()?.trimEnd('.', '!', '?').orEmpty()
            return when {
                Regex("^(which|what|where|when|who|how|whether|if)\\b", RegexOption.IGNORE_CASE).containsMatchIn(tail) ->
                    cap(tail.replaceFirst(Regex("^(whether|if)\\s+", RegexOption.IGNORE_CASE), "")) + "?"
                tail.isNotEmpty() -> "You asked me to check with you ($tail). Shall I go on?"
                prompt.endsWith("?") -> "Before I answer “${clauses.first()}”: what matters most to you${words.take(3).takeIf { it.isNotEmpty() }?.let { " — ${it.joinToString(", ")}" } ?: ""}?"
                else -> "Shall I go ahead with “${clauses.first()}”?"
            }
        }

        private fun line(kind: String, text: String, url: String = "") {
            log += mapOf("at" to now(), "kind" to kind, "text" to text).let { if (url.isEmpty()) it else it + ("url" to url) }
        }

        private fun next() = Backend.exec.schedule({ tick() }, STEP_MS, MILLISECONDS)

        fun tick() {
            if (over) return
            val m = plan.removeFirstOrNull() ?: return end("done")
            when (m.kind) {
                "step" -> {
                    stepNo++
                    pages += m.url
                    val png = Frame.render(m.url, m.text, stepNo)
                    bytes += png.size
                    line("step", m.text, m.url)
                    live.update(mapOf("status" to "running", "action" to m.text, "stepNo" to stepNo, "frame" to Base64.getEncoder().encodeToString(png), "log" to log))
                }
                "ask" -> return ask(m.text)
                else -> {
                    line(m.kind, m.text)
                    live.update(mapOf("status" to "running", "log" to log))
                }
            }
            next()
        }

        /** Waits for the reply the app writes on the live doc; it is taken once, then cleared. */
        private fun ask(q: String) {
            val n = ++asked
            line("ask", q)
            live.update(mapOf("status" to "awaiting", "action" to "Waiting for your answer", "awaiting" to mapOf("question" to q, "at" to now()), "log" to log))
            waiting = live.addSnapshotListener(Backend.exec) { d, _ ->
                val reply = d?.get("reply") as? Map<*, *>
                if (reply == null || over || waiting == null || asked != n) return@addSnapshotListener
                waiting?.remove()
                waiting = null
                val text = reply["text"]?.toString().orEmpty()
                answer = text
                line("answer", text)
                live.update(mapOf("status" to "running", "action" to "Going on", "awaiting" to null, "reply" to null, "log" to log))
                plan.addFirst(Move("step", "Go on with your answer: “$text”", url(text).takeIf { keywords(text).isNotEmpty() } ?: pages.last()))
                next()
            }
            Backend.exec.schedule({ if (!over && asked == n && waiting != null) end("failed", "No answer came within ${ANSWER_MS / 60_000} minutes.") }, ANSWER_MS, MILLISECONDS)
        }

        /** Ends the run: the live doc, the run, usage, the agent's records, the schedule's last run. */
        fun end(status: String, error: String = "") {
            if (over) return
            over = true
            waiting?.remove()
            waiting = null
            jobs.remove(id)
            val done = status == "done"
            val found = if (done) items else 0
            val summary = when (status) {
                "done" -> "${cap(clauses.first())}: $found ${if (found == 1) "item" else "items"} found on ${pages.size} ${if (pages.size == 1) "page" else "pages"}" +
                    (answer?.let { " (you said “$it”)." } ?: ".")
                "stopped" -> "Stopped after $stepNo ${if (stepNo == 1) "step" else "steps"}."
                else -> error
            }
            if (status == "failed") line("error", error)
            else line("done", if (done) "**Done.** $summary\n\n- Steps: $stepNo\n- Pages: ${pages.size}\n- New items: $found" else "**Stopped** at your request after $stepNo steps.")
            live.update(mapOf("status" to status, "action" to if (done) "Finished" else summary, "awaiting" to null, "reply" to null, "log" to log))
            ref("users/$uid/runs/$id").update(mapOf(
                "status" to status, "summary" to summary, "error" to error, "steps" to stepNo, "finishedAt" to now(),
                "newItems" to found, "net" to mapOf("pages" to pages.size, "bytes" to bytes),
            ))
            count()
            if (done && agentId != null && agent != null) {
                records(found)
                ref("users/$uid/agents/$agentId").update("doneCount", (read("users/$uid/agents/$agentId").num("doneCount")) + 1)
            }
            taskId?.let { t ->
                read("users/$uid/tasks/$t")?.let { ref("users/$uid/tasks/$t").update(mapOf("lastRunAt" to now(), "doneCount" to it.num("doneCount") + 1, "lastRunSummary" to summary)) }
            }
        }

        /** The run's minutes (rounded up, at least one) into its pool for this month; cloud also adds steps and bytes. */
        private fun count() {
            val minutes = maxOf(1L, (now() - started + 59_999) / 60_000)
            val path = "users/$uid/usage/${month()}"
            val u = read(path)
            val m = listOf("cloud", "extension", "desktop", "cloudSteps", "cloudBytes", "captchas").associateWith { u.num(it) }.toMutableMap()
            m[pool] = m.getValue(pool) + minutes
            if (pool == "cloud") {
                m["cloudSteps"] = m.getValue("cloudSteps") + stepNo
                m["cloudBytes"] = m.getValue("cloudBytes") + bytes
                ref("users/$uid").set(mapOf("lifetimeCloud" to read("users/$uid").num("lifetimeCloud") + minutes), SetOptions.merge())
            }
            ref(path).set(m, SetOptions.merge())
        }

        /** One record per item found, its template's columns filled from the run. */
        private fun records(n: Int) {
            val t = Backend.template(agent!!["templateId"] as String?)
            val cols = t?.optJSONArray("recordColumns")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
            val status = t?.optJSONObject("statuses")?.keys()?.asSequence()?.firstOrNull() ?: "new"
            val base = (agent["settings"] as Map<*, *>?)?.values?.filterIsInstance<Long>()?.maxOrNull()?.takeIf { it > 0 }
            val topic = cap(words.take(3).joinToString(" "))
            val urls = pages.toList()
            for (i in 1..n) {
                val url = urls[i % urls.size]
                val title = "$topic #$i"
                val h = title.hashCode().toLong() and 0x7fffffff
                val r = mutableMapOf<String, Any?>(
                    "status" to status, "at" to now() - i, "note" to "Found by run $id: ${clauses[i % clauses.size]}", "url" to url,
                    "byAgent" to agentId, "byAgentName" to agent["name"], "archived" to false,
                )
                for (c in cols) r[c.optString("key")] = when {
                    c.optBoolean("primary") -> title
                    c.optString("format") == "money" -> (base?.let { it + h % (it / 5 + 1) } ?: (h % 4900 + 100)).toString()
                    else -> "${url.substringAfter("://").substringBefore('/')} · ${clauses[(i - 1) % clauses.size]}"
                }
                col("users/$uid/agents/$agentId/records").document().set(r)
            }
        }
    }
}
