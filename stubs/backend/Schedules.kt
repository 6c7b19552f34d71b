// STAND-IN for the backend's scheduler (the real one launches the users' scheduled tasks on its
// machines). Keeps users/{uid}/tasks from Api's schedule calls, computes nextRunAt from the
// wall-clock time, zone and cadence, runs a task now on request, and launches the due ones.
package backend

import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit.SECONDS

internal object Schedules {
    fun create(r: Req): JSONObject {
        val b = r.body
        val prompt = b.optString("prompt").trim()
        if (prompt.isEmpty()) throw Http(400, "Say what the run should do.")
        b.str("agentId")?.let { read("users/${r.uid}/agents/$it") ?: throw Http(404, "No such agent.") }
        val doc = col("users/${r.uid}/tasks").document()
        val t = mutableMapOf<String, Any?>(
            "prompt" to prompt, "enabled" to true, "target" to (b.str("target") ?: "cloud"), "atLocal" to b.optString("at"),
            "tz" to (b.str("tz") ?: "UTC"), "days" to emptyList<Long>(), "agentId" to b.str("agentId"), "profileId" to b.str("profileId"),
            "lastRunAt" to 0, "doneCount" to 0, "lastRunSummary" to "", "createdAt" to now(),
        )
        cadence(t, b)
        t["nextRunAt"] = next(t)
        doc.set(t)
        return JSONObject().put("id", doc.id)
    }

    fun patch(r: Req): JSONObject {
        val path = "users/${r.uid}/tasks/${r.parts[1]}"
        val t = (read(path) ?: throw Http(404, "No such schedule.")).toMutableMap()
        val b = r.body
        if (b.has("enabled")) t["enabled"] = b.optBoolean("enabled")
        b.str("prompt")?.let { t["prompt"] = it.trim() }
        if (b.has("at")) t["atLocal"] = b.optString("at")
        b.str("target")?.let { t["target"] = it }
        if (b.has("profileId")) t["profileId"] = b.str("profileId")
        cadence(t, b)
        t["nextRunAt"] = next(t)
        ref(path).set(t)
        return JSONObject()
    }

    /** "every" sets the interval and clears the days; "days" sets the days. */
    private fun cadence(t: MutableMap<String, Any?>, b: JSONObject) {
        if (b.has("every")) { t["everyMinutes"] = b.optLong("every"); t["days"] = emptyList<Long>() }
        b.optJSONArray("days")?.let { t["days"] = fromJson(it) }
    }

    fun delete(r: Req): JSONObject? {
        val path = "users/${r.uid}/tasks/${r.parts[1]}"
        read(path) ?: throw Http(404, "No such schedule.")
        ref(path).delete()
        return null
    }

    fun runNow(r: Req): JSONObject {
        val t = read("users/${r.uid}/tasks/${r.parts[1]}") ?: throw Http(404, "No such schedule.")
        return JSONObject().put("queueId", launch(r.uid, r.parts[1], t))
    }

    private fun launch(uid: String, id: String, t: Map<String, Any?>) =
        Runs.start(uid, false, t["prompt"] as String, t["target"] as String? ?: "cloud", t["agentId"] as String?, null, t["profileId"] as String?, null, id)

    /** The next time after [from] the task should run: its wall-clock time on one of its days, or on its interval. */
    fun next(t: Map<String, Any?>, from: Long = now()): Long {
        val zone = runCatching { ZoneId.of(t["tz"] as String) }.getOrDefault(ZoneOffset.UTC)
        val at = Regex("(\\d{1,2}):(\\d{2})").find(t["atLocal"] as String? ?: "")?.destructured?.let { (h, m) -> h.toInt() * 60 + m.toInt() }
        val now = Instant.ofEpochMilli(from).atZone(zone)
        val days = (t["days"] as List<*>?).orEmpty().mapNotNull { (it as? Number)?.toInt() }
        fun on(d: ZonedDateTime) = d.toLocalDate().atStartOfDay(zone).plusMinutes((at ?: 0).toLong())
        (0..7L).map { on(now.plusDays(it)) }.firstOrNull { it.dayOfWeek.value in days && it.isAfter(now) }?.let { return it.toInstant().toEpochMilli() }
        val every = (t.num("everyMinutes").takeIf { it > 0 } ?: 1440) * 60_000
        val first = if (at == null) from + every else on(now).toInstant().toEpochMilli()
        return if (first > from) first else first + ((from - first) / every + 1) * every
    }

    /** Every 15 s, launches the enabled tasks whose time has come and moves them on. */
    fun startTicker() {
        Backend.exec.scheduleWithFixedDelay({
            for (u in docs("users")) for (d in docs("users/${u.id}/tasks")) {
                val t = d.data ?: continue
                if (t["enabled"] == false || t.num("nextRunAt") !in 1..now()) continue
                d.reference.update("nextRunAt", next(t, now() + 1000))
                runCatching { launch(u.id, d.id, t) }
            }
        }, 15, 15, SECONDS)
    }
}
