package ai.obrerel.app.data

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Client for the v1 API. Requests carry the signed-in user's Firebase ID token and
 * hit the network on Dispatchers.IO, so callers can suspend-await safely.
 */
object Api {
  /**
   * Paths are appended directly, so each path must start with "/". The address comes from the
   * "obrerel.api" system property when it is set (a backend on this machine), else the service's.
   */
  private val BASE: String get() = System.getProperty("obrerel.api") ?: "https://api.app.example/api/v1"
  internal val JSON = "application/json; charset=utf-8".toMediaType()
  /**
   * Connections must open within 20 s, and each read may wait up to 60 s.
   */
  internal val http =
    OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .build()

  /**
   * The token is fetched again for each request and never stored here.
   */
  internal suspend fun idToken(): String? =
    runCatching {
      // getIdToken(false) lets Firebase return the cached token and refresh it only when it has
      // expired. Any failure, or no signed-in user, yields null instead of an exception.
      FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
    }.getOrNull()

  private suspend fun call(method: String, path: String, body: JSONObject? = null): Result<JSONObject> =
    withContext(Dispatchers.IO) {
      // Every exception from the token, the network, the status check or parsing ends up as
      // Result.failure, so callers never see a throw.
      runCatching {
        val token = idToken()
        // Body-carrying methods need a request body even when there is nothing to send.
        val reqBody =
          body?.toString()?.toRequestBody(JSON)
            ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(JSON)
        val req = Request.Builder().url(BASE + path).method(method, reqBody)
        // With no token the request is still sent, just without an Authorization header, so the
        // server decides how to answer an anonymous call.
        if (token != null) req.header("Authorization", "Bearer $token")
        // The body is read inside use so the response is always closed. On a non-2xx status the
        // body text is dropped and only the code reaches the caller.
        http.newCall(req.build()).execute().use { resp ->
          val text = resp.body?.string().orEmpty()
          if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
          // A blank body becomes an empty object, so callers that map to Unit succeed on empty
          // replies. A body that is not a JSON object throws here and becomes a failure.
          if (text.isBlank()) JSONObject() else JSONObject(text)
        }
      }
    }

  // ── runs ──────────────────────────────────────────────────────────────────

  /**
   * Launch a run. agentId/profileId, when given, bind the run to that agent and profile.
   * Returns the server-assigned queueId.
   */
  suspend fun launch(
    prompt: String,
    target: String = "cloud",
    agentId: String? = null,
    molgId: String? = null,
    profileId: String? = null,
    demoTaskId: String? = null,
  ): Result<String> {
    val body = JSONObject().put("prompt", prompt).put("target", target)
    if (agentId != null) body.put("agentId", agentId)
    if (molgId != null) body.put("molgId", molgId)
    if (profileId != null) body.put("profileId", profileId)
    if (demoTaskId != null) body.put("demoTaskId", demoTaskId)
    // optString gives "" when queueId is missing, so success does not guarantee a non-empty id.
    return call("POST", "/runs", body).map { it.optString("queueId") }
  }

  /** Stop a run. */
  suspend fun stopRun(runId: String) =
    call("POST", "/runs/$runId/stop").map { }

  // ── schedules ─────────────────────────────────────────────────────────────

  suspend fun runNow(scheduleId: String) =
    call("POST", "/schedules/$scheduleId/run-now").map { }

  /**
   * Create a schedule. `at` is the wall-clock time and `tz` the time zone ID. `days`
   * non-empty = a weekly set of days; empty = a cadence on `every`.
   */
  suspend fun createSchedule(
    prompt: String,
    target: String,
    at: String,
    every: Int,
    days: List<Int> = emptyList(),
    tz: String = TimeZone.getDefault().id,
    agentId: String? = null,
    profileId: String? = null,
  ) = run {
    val body =
      JSONObject()
        .put("prompt", prompt)
        .put("target", target)
        .put("at", at)
        .put("tz", tz)
    // Only one cadence key is sent. When days is non-empty, every is ignored even though it is
    // required.
    if (days.isEmpty()) body.put("every", every) else body.put("days", JSONArray().also { a -> days.forEach { a.put(it) } })
    if (agentId != null) body.put("agentId", agentId)
    if (profileId != null) body.put("profileId", profileId)
    call("POST", "/schedules", body).map { }
  }

  // ── agents ────────────────────────────────────────────────────────────────

  suspend fun templates(): Result<List<Template>> =
    call("GET", "/agent-templates").map { r ->
      val arr = r.optJSONArray("templates") ?: JSONArray()
      (0 until arr.length()).map { parseTemplate(arr.getJSONObject(it)) }
    }

  /**
   * Create an agent from a template. Null setting values are sent as empty strings; the
   * avatar is sent only when both feature and color are given. Returns the new agent's id.
   */
  suspend fun createAgent(
    templateId: String,
    name: String,
    settings: Map<String, Any?>,
    avatarFeature: String? = null,
    avatarColor: String? = null,
    profileId: String? = null,
  ): Result<String> {
    val body = JSONObject().put("templateId", templateId).put("name", name)
    // Null setting values become "" before the map is wrapped, so every key is sent with a value.
    body.put("settings", JSONObject(settings.mapValues { it.value ?: "" }))
    if (avatarFeature != null && avatarColor != null) {
      body.put("avatar", JSONObject().put("feature", avatarFeature).put("color", avatarColor))
    }
    if (profileId != null) body.put("profileId", profileId)
    // A missing id comes back as "" inside a success.
    return call("POST", "/agents", body).map { it.optString("id") }
  }

  // ── management ────────────────────────────────────────────────────────────

  /**
   * Edit an agent: its settings, and optionally its name, avatar ({feature, color}, sent only
   * when both are given) and profile.
   */
  suspend fun patchAgent(
    agentId: String,
    settings: Map<String, Any?>,
    name: String? = null,
    avatarFeature: String? = null,
    avatarColor: String? = null,
    profileId: String? = null,
  ): Result<Unit> {
    val body = JSONObject().put("settings", JSONObject(settings.mapValues { it.value ?: "" }))
    if (name != null) body.put("name", name)
    if (avatarFeature != null && avatarColor != null) {
      body.put("avatar", JSONObject().put("feature", avatarFeature).put("color", avatarColor))
    }
    if (profileId != null) body.put("profileId", profileId)
    return call("PATCH", "/agents/$agentId", body).map { }
  }

  /** Pause/resume/edit a schedule. Only the given fields are sent. `at` = the wall-clock time;
   *  `target` = where a run goes when it launches. */
  suspend fun patchSchedule(
    scheduleId: String,
    enabled: Boolean? = null,
    prompt: String? = null,
    at: String? = null,
    every: Int? = null,
    days: List<Int>? = null,
    target: String? = null,
    profileId: String? = null,
  ) = run {
    // With no optional fields given, this sends the PATCH with an empty object.
    val body = JSONObject()
    if (enabled != null) body.put("enabled", enabled)
    if (prompt != null) body.put("prompt", prompt)
    if (at != null) body.put("at", at)
    if (target != null) body.put("target", target)
    if (profileId != null) body.put("profileId", profileId)
    // Only one cadence is sent: `days` when non-empty, otherwise `every`.
    if (days != null && days.isNotEmpty()) {
      body.put("days", JSONArray().also { a -> days.forEach { a.put(it) } })
    } else if (every != null) {
      body.put("every", every)
    }
    call("PATCH", "/schedules/$scheduleId", body).map { }
  }

  suspend fun deleteSchedule(scheduleId: String) =
    call("DELETE", "/schedules/$scheduleId").map { }

  /** Delete an agent. */
  suspend fun deleteAgent(agentId: String) =
    call("DELETE", "/agents/$agentId").map { }

  // ── ledger ────────────────────────────────────────────────────────────────

  /** The user's own records for one agent. */
  suspend fun records(agentId: String, limit: Int = 500): Result<List<LedgerRecord>> =
    call("GET", "/agents/$agentId/records?mine=1&limit=$limit").map { r ->
      val arr = r.optJSONArray("records") ?: JSONArray()
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // JSON null values are skipped. Every other value goes in as optString text, so a nested
        // object or array is stored as its JSON string.
        val f = HashMap<String, String>()
        val keys = o.keys()
        while (keys.hasNext()) {
          val k = keys.next()
          if (!o.isNull(k)) f[k] = o.optString(k)
        }
        LedgerRecord(
          id = o.optString("id"),
          status = o.optString("status"),
          at = o.optLong("at"),
          note = o.optString("note"),
          url = o.optString("url").ifBlank { o.optString("key") },
          byAgent = o.optString("byAgent"),
          byAgentName = o.optString("byAgentName"),
          archived = o.optBoolean("archived", false),
          fields = f,
        )
      }
    }

  /** The account status. */
  suspend fun status() = call("GET", "/status")

  // ── documents (per-profile) ───────────────────────────────────────────────

  suspend fun documents(profileId: String): Result<List<DocMeta>> =
    call("GET", "/profiles/$profileId/documents").map { r ->
      val arr = r.optJSONArray("documents") ?: JSONArray()
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Arguments are positional: id, name, type, size, createdAt. Missing numbers read as 0.
        DocMeta(o.optString("id"), o.optString("name"), o.optString("type"), o.optLong("size"), o.optLong("createdAt"))
      }
    }

  /** Upload a document. `dataB64` = the file content as base64. */
  suspend fun addDocument(profileId: String, name: String, type: String, dataB64: String) =
    call("POST", "/profiles/$profileId/documents", JSONObject().put("name", name).put("type", type).put("dataB64", dataB64)).map { }

  suspend fun deleteDocument(profileId: String, docId: String) =
    call("DELETE", "/profiles/$profileId/documents/$docId").map { }

  // ── connections ───────────────────────────────────────────────────────────

  /** POST a connections action on Dispatchers.IO. */
  private suspend fun connect(payload: JSONObject): Result<JSONObject> =
    withContext(Dispatchers.IO) {
      runCatching {
        val token = idToken()
        // Every connections action is a POST to the single /connect endpoint. The action field in
        // the payload selects what it does.
        val req = Request.Builder().url("$BASE/connect").post(payload.toString().toRequestBody(JSON))
        if (token != null) req.header("Authorization", "Bearer $token")
        http.newCall(req.build()).execute().use { resp ->
          val text = resp.body?.string().orEmpty()
          if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
          if (text.isBlank()) JSONObject() else JSONObject(text)
        }
      }
    }

  /** Connections that are active or being set up, plus the toolkits available to the user. */
  suspend fun connectionsList(profileIds: List<String>): Result<Connections> =
    connect(JSONObject().put("action", "list").put("profiles", JSONArray().also { a -> profileIds.forEach { a.put(it) } })).map { r ->
      val arr = r.optJSONArray("connections") ?: JSONArray()
      val connected =
        (0 until arr.length()).mapNotNull { i ->
          val o = arr.getJSONObject(i)
          val status = o.optString("status").uppercase()
          // Status is uppercased before matching, so case differences from the server don't
          // matter. Connections in any other status are left out.
          if (status !in setOf("ACTIVE", "INITIATED", "INITIALIZING")) null
          else Connection(o.optString("toolkit"), o.optString("profile").ifBlank { null }, status)
        }
      // available toolkits: key → display name
      val avail = r.optJSONObject("available") ?: JSONObject()
      val available = avail.keys().asSequence().associateWith { avail.optString(it) }
      Connections(available, connected)
    }

  /** Start linking a toolkit; returns the link URL + the connection id. */
  suspend fun connectionLink(toolkit: String, profileId: String?): Result<Pair<String, String>> {
    val body = JSONObject().put("action", "link").put("toolkit", toolkit)
    // A blank profileId is treated like null and the profile key is left out.
    if (!profileId.isNullOrBlank()) body.put("profile", profileId)
    // A missing url or id comes back as "".
    return connect(body).map { r -> r.optString("url") to r.optString("id") }
  }

  /** Status of one connection, uppercased. */
  suspend fun connectionStatus(id: String): Result<String> =
    connect(JSONObject().put("action", "status").put("id", id)).map { r -> r.optString("status").uppercase() }

  /** Disconnect a toolkit; returns the server's `disconnected` count. */
  suspend fun connectionDisconnect(toolkit: String, profileId: String?): Result<Int> {
    val body = JSONObject().put("action", "disconnect").put("toolkit", toolkit)
    if (!profileId.isNullOrBlank()) body.put("profile", profileId)
    // A missing count reads as 0.
    return connect(body).map { r -> r.optInt("disconnected") }
  }

  // ── builders ──────────────────────────────────────────────────────────────

  private fun parseTemplate(o: JSONObject): Template {
    fun strMap(o: JSONObject, key: String): Map<String, String> {
      val m = o.optJSONObject(key) ?: return emptyMap()
      return m.keys().asSequence().associateWith { m.optString(it) }
    }

    val fields =
      (0 until (o.optJSONArray("fields") ?: JSONArray()).length()).map { i ->
        val f = o.optJSONArray("fields")!!.getJSONObject(i)
        val opts = f.optJSONArray("options")
        // For type "tiers", options holds objects and fills tiers, and options stays empty. For
        // any other type, options holds strings and tiers stays empty.
        val isTiers = f.optString("type", "text") == "tiers"
        Field(
          key = if (f.has("key")) f.optString("key") else null,
          label = f.optString("label"),
          type = f.optString("type", "text"),
          placeholder = f.optString("placeholder"),
          hint = f.optString("hint"),
          required = f.optBoolean("required", false),
          options =
            if (opts != null && !isTiers) (0 until opts.length()).map { opts.optString(it) } else emptyList(),
          tiers =
            if (isTiers && opts != null) {
              (0 until opts.length()).mapNotNull { j ->
                val t = opts.optJSONObject(j) ?: return@mapNotNull null
                val set = t.optJSONObject("set")
                TierOption(
                  value = t.optString("value"),
                  label = t.optString("label"),
                  blurb = t.optString("blurb"),
                  detail = t.optString("detail"),
                  set = set?.keys()?.asSequence()?.associateWith { k -> set.opt(k) } ?: emptyMap(),
                )
              }
            } else {
              emptyList()
            },
          rows = f.optInt("rows", 3),
          default = if (f.has("default")) f.optString("default") else null,
          accept = if (f.has("accept")) f.optString("accept") else null,
          max = f.optInt("max", 0),
        )
      }
    val cols = o.optJSONArray("recordColumns") ?: JSONArray()
    return Template(
      id = o.optString("id"),
      name = o.optString("name"),
      category = o.optString("category"),
      blurb = o.optString("blurb"),
      surface = o.optString("surface", "cloud"),
      surfaces = o.optJSONArray("surfaces")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
      mode = o.optString("mode", "scheduled"),
      needsProfile = o.optBoolean("needsProfile", false),
      profileHint = o.optString("profileHint"),
      fields = fields,
      botLook = o.optJSONObject("botLook")?.let { b -> mapOf("feature" to b.optString("feature", "plain"), "color" to b.optString("color", "sea")) } ?: mapOf("feature" to "plain", "color" to "sea"),
      recordTitle = o.optString("recordTitle", "Records"),
      statuses = strMap(o, "statuses"),
      statusTones = strMap(o, "statusTones"),
      recordColumns =
        (0 until cols.length()).map { i ->
          val c = cols.getJSONObject(i)
          RecordColumn(c.optString("key"), c.optString("label"), c.optBoolean("primary", false), c.optString("type"), c.optString("format"))
        },
    )
  }
}
