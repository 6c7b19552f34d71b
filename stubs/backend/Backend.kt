// STAND-IN for the app's backend (the real one is a server that runs agents on other machines and
// writes their results into Firestore). A plain HTTP server on 127.0.0.1 that answers the paths
// data/Api.kt calls and writes the in-memory Firestore stand-in the way the backend would.
// This file: the server, the user from the bearer token, accounts, plans, status, templates,
// agents and their records, documents and connected apps (with the approve page).
package backend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** A refused call: its status and the message sent as {"message": ...}. */
internal class Http(val code: Int, message: String) : Exception(message)

/** One authenticated call: the path after /api/v1 in parts, the query, the JSON body and the user. */
internal class Req(val method: String, val parts: List<String>, val query: Map<String, String>, val body: JSONObject, val uid: String, val guest: Boolean) {
    fun at(m: String, vararg p: String) = method == m && parts.size == p.size && p.indices.all { p[it] == "*" || p[it] == parts[it] }
}

internal fun now() = System.currentTimeMillis()
internal fun month(): String = YearMonth.now(ZoneOffset.UTC).toString()
internal fun ref(path: String) = FirebaseFirestore.getInstance().document(path)
internal fun col(path: String) = FirebaseFirestore.getInstance().collection(path)
/**
 * getResult() is read right after get(), so this needs the store's get() to have finished before
 * it returns. With Firestore on Android the task completes later, and getResult() throws
 * IllegalStateException while it is still pending. The same holds for docs on the next line.
 */
internal fun read(path: String): Map<String, Any?>? = ref(path).get().result.data
internal fun docs(path: String, q: (CollectionReference) -> Query = { it }): List<DocumentSnapshot> = q(col(path)).get().result.documents
internal fun Map<String, *>?.num(k: String) = (this?.get(k) as? Number)?.toLong() ?: 0L
internal fun JSONObject.str(k: String): String? = optString(k).ifBlank { null }

/** JSON values as the store keeps them (maps, lists, numbers, strings), and back. */
internal fun fromJson(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.opt(it)) }
    is JSONArray -> (0 until v.length()).map { fromJson(v.opt(it)) }
    JSONObject.NULL -> null
    else -> v
}

internal fun toJson(v: Any?): Any = when (v) {
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), toJson(x)) } }
    is List<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
    null -> JSONObject.NULL
    else -> v
}

object Backend {
    @Volatile private var base: String? = null
    internal var port = 0
    /** Runs, reply listeners and due schedules all go through this one thread. */
    internal val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "backend-runs").apply { isDaemon = true } }
    /** Connection id → its document path, for the approve page (opened without a token). */
    private val approvals = ConcurrentHashMap<String, String>()
    private val toolkits = linkedMapOf("mail" to "Mail", "calendar" to "Calendar", "files" to "Files", "chat" to "Team chat", "sheets" to "Spreadsheets")
    internal val templates: JSONArray by lazy {
        JSONObject(Backend::class.java.getResourceAsStream("/backend/agent-templates.json")!!.bufferedReader().readText()).getJSONArray("templates")
    }

    /** Starts the server once, on a free port; returns the address Api should use. */
    @Synchronized
    fun start(): String {
        base?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { serve(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend-http").apply { isDaemon = true } }
        server.start()
        port = server.address.port
        seed()
        Schedules.startTicker()
        return "http://127.0.0.1:$port/api/v1".also { base = it }
    }

    private fun seed() {
        ref("config/plans").set(mapOf(
            "free" to mapOf("label" to "Free", "cloud" to 30, "browser" to 300, "cloudPerDay" to 10, "lifetime" to false, "demoOnly" to false),
            "guest" to mapOf("label" to "Guest", "cloud" to 5, "browser" to 0, "cloudPerDay" to 5, "lifetime" to true, "demoOnly" to true),
            "pro" to mapOf("label" to "Pro", "cloud" to 600, "browser" to 3000, "cloudPerDay" to 100, "lifetime" to false, "demoOnly" to false),
        ))
        ref("config/demoTasks").set(mapOf("tasks" to listOf(
            mapOf("id" to "weekend-weather", "title" to "Weekend weather", "prompt" to "Look up the weekend weather forecast for Lisbon and sum it up in two lines"),
            mapOf("id" to "two-laptops", "title" to "Compare two laptops", "prompt" to "Compare two light laptops under 1000 dollars, then list the pros and cons of each"),
            mapOf("id" to "quick-dinner", "title" to "A quick dinner", "prompt" to "Find three vegetarian dinners that take under 30 minutes and ask me which one to cook"),
        )))
        // A user document the app writes first (on sign-in) gets its account fields at once, the
        // user looked up in Auth (here: the one signed in).
        col("users").addSnapshotListener(exec) { s, _ ->
            val user = FirebaseAuth.getInstance().currentUser
            s?.documents?.filter { it.id == user?.uid && it.get("plan") == null }?.forEach { account(it.id, user!!.isAnonymous) }
        }
    }

    /** The account document, created the first time the user is seen. */
    internal fun account(uid: String, guest: Boolean): Map<String, Any?> {
        val d = read("users/$uid")
        if (d?.get("plan") != null) return d
        val a = mapOf("plan" to if (guest) "guest" else "free", "bonusCloud" to 0L, "lifetimeCloud" to 0L, "createdAt" to now())
        ref("users/$uid").set(a, SetOptions.merge())
        return (d ?: emptyMap()) + a
    }

    internal fun plan(account: Map<String, Any?>): Map<String, Any?> {
        val plans = read("config/plans") ?: emptyMap()
        @Suppress("UNCHECKED_CAST")
        return (plans[account["plan"]] ?: plans["free"]) as Map<String, Any?>
    }

    internal fun template(id: String?): JSONObject? =
        (0 until templates.length()).map { templates.getJSONObject(it) }.firstOrNull { it.optString("id") == id }

    private fun serve(ex: HttpExchange) {
        val (code, out) = try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/connect/approve/")) return approve(ex, path.substringAfterLast('/'))
            if (!path.startsWith("/api/v1/")) throw Http(404, "No such endpoint")
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val user = token?.let { FirebaseAuth.getInstance().userForToken(it) } ?: throw Http(401, "Sign in first.")
            val text = ex.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Http(400, "The body is not a JSON object.") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            val r = Req(ex.requestMethod, path.removePrefix("/api/v1/").trim('/').split('/'), query, body, user.uid, user.isAnonymous)
            account(r.uid, r.guest)
            val res = route(r)
            (if (res == null) 204 else 200) to res?.toString().orEmpty()
        } catch (e: Http) {
            e.code to JSONObject().put("message", e.message).toString()
        } catch (e: Exception) {
            500 to JSONObject().put("message", e.toString()).toString()
        }
        reply(ex, code, out, "application/json; charset=utf-8")
    }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The answer's JSON, or null for an empty 204 answer. */
    private fun route(r: Req): JSONObject? = when {
        r.at("POST", "runs") -> Runs.launch(r)
        r.at("POST", "runs", "*", "stop") -> Runs.stop(r.uid, r.parts[1])
        r.at("POST", "schedules") -> Schedules.create(r)
        r.at("PATCH", "schedules", "*") -> Schedules.patch(r)
        r.at("DELETE", "schedules", "*") -> Schedules.delete(r)
        r.at("POST", "schedules", "*", "run-now") -> Schedules.runNow(r)
        r.at("GET", "agent-templates") -> JSONObject().put("templates", templates)
        r.at("POST", "agents") -> createAgent(r)
        r.at("PATCH", "agents", "*") -> patchAgent(r)
        r.at("DELETE", "agents", "*") -> deleteAgent(r)
        r.at("GET", "agents", "*", "records") -> records(r)
        r.at("GET", "status") -> status(r)
        r.at("GET", "profiles", "*", "documents") -> documents(r)
        r.at("POST", "profiles", "*", "documents") -> addDocument(r)
        r.at("DELETE", "profiles", "*", "documents", "*") -> deleteDocument(r)
        r.at("POST", "connect") -> connect(r)
        else -> throw Http(404, "No such endpoint: ${r.method} /${r.parts.joinToString("/")}")
    }

    private fun status(r: Req): JSONObject {
        val a = account(r.uid, r.guest)
        val p = plan(a)
        val u = read("users/${r.uid}/usage/${month()}")
        val lifetime = p["lifetime"] == true
        return JSONObject().put("plan", a["plan"]).put("label", p["label"]).put("month", month())
            .put("cloud", if (lifetime) a.num("lifetimeCloud") else u.num("cloud")).put("extension", u.num("extension")).put("desktop", u.num("desktop"))
            .put("cloudCap", p.num("cloud") + a.num("bonusCloud")).put("browserCap", p.num("browser")).put("lifetime", lifetime)
    }

    // ── agents ──────────────────────────────────────────────────────────────

    private fun createAgent(r: Req): JSONObject {
        val t = template(r.body.optString("templateId")) ?: throw Http(404, "No such template.")
        val doc = col("users/${r.uid}/agents").document()
        val look = r.body.optJSONObject("avatar") ?: t.optJSONObject("botLook") ?: JSONObject().put("feature", "plain").put("color", "sea")
        doc.set(mapOf(
            "name" to (r.body.str("name") ?: t.optString("name")), "templateId" to t.optString("id"),
            "settings" to fromJson(r.body.optJSONObject("settings") ?: JSONObject()), "surface" to t.optString("surface", "cloud"),
            "mode" to t.optString("mode", "scheduled"), "profileId" to r.body.str("profileId"), "avatar" to fromJson(look),
            "doneCount" to 0, "createdAt" to now(), "updatedAt" to now(),
        ))
        return JSONObject().put("id", doc.id)
    }

    private fun patchAgent(r: Req): JSONObject {
        val path = "users/${r.uid}/agents/${r.parts[1]}"
        val a = (read(path) ?: throw Http(404, "No such agent.")).toMutableMap()
        r.body.optJSONObject("settings")?.let { a["settings"] = fromJson(it) }
        r.body.str("name")?.let { a["name"] = it }
        r.body.optJSONObject("avatar")?.let { a["avatar"] = fromJson(it) }
        if (r.body.has("profileId")) a["profileId"] = r.body.str("profileId")
        a["updatedAt"] = now()
        ref(path).set(a)
        return JSONObject()
    }

    private fun deleteAgent(r: Req): JSONObject? {
        val path = "users/${r.uid}/agents/${r.parts[1]}"
        read(path) ?: throw Http(404, "No such agent.")
        docs("$path/records").forEach { it.reference.delete() }
        ref(path).delete()
        return null
    }

    private fun records(r: Req): JSONObject {
        val path = "users/${r.uid}/agents/${r.parts[1]}"
        read(path) ?: throw Http(404, "No such agent.")
        val limit = r.query["limit"]?.toLongOrNull() ?: 500
        val list = docs("$path/records") { it.orderBy("at", Query.Direction.DESCENDING).limit(limit) }
        return JSONObject().put("records", JSONArray(list.map { d -> (toJson(d.data) as JSONObject).put("id", d.id) }))
    }

    // ── documents ───────────────────────────────────────────────────────────

    private fun documents(r: Req): JSONObject {
        val list = docs("users/${r.uid}/profiles/${r.parts[1]}/documents") { it.orderBy("createdAt") }
        return JSONObject().put("documents", JSONArray(list.map { d ->
            JSONObject().put("id", d.id).put("name", d.getString("name")).put("type", d.getString("type"))
                .put("size", d.getLong("size")).put("createdAt", d.getLong("createdAt"))
        }))
    }

    private fun addDocument(r: Req): JSONObject {
        val data = r.body.optString("dataB64")
        val bytes = runCatching { Base64.getDecoder().decode(data) }.getOrElse { throw Http(400, "The document's data is not base64.") }
        val doc = col("users/${r.uid}/profiles/${r.parts[1]}/documents").document()
        doc.set(mapOf("name" to (r.body.str("name") ?: "document"), "type" to r.body.optString("type"), "size" to bytes.size, "createdAt" to now(), "dataB64" to data))
        return JSONObject().put("id", doc.id)
    }

    private fun deleteDocument(r: Req): JSONObject? {
        val path = "users/${r.uid}/profiles/${r.parts[1]}/documents/${r.parts[3]}"
        read(path) ?: throw Http(404, "No such document.")
        ref(path).delete()
        return null
    }

    // ── connected apps ──────────────────────────────────────────────────────

    private fun connect(r: Req): JSONObject {
        val path = "users/${r.uid}/connections"
        val b = r.body
        fun matching() = docs(path).filter { it.getString("toolkit") == b.optString("toolkit") && it.getString("profile") == b.str("profile") }
        return when (b.optString("action")) {
            "list" -> {
                val scopes = (fromJson(b.optJSONArray("profiles") ?: JSONArray()) as List<*>).toSet()
                val list = docs(path).filter { it.getString("profile").let { p -> p == null || p in scopes } }
                JSONObject().put("available", toJson(toolkits)).put("connections", JSONArray(list.map { d ->
                    JSONObject().put("toolkit", d.getString("toolkit")).put("status", d.getString("status")).apply { d.getString("profile")?.let { put("profile", it) } }
                }))
            }
            "link" -> {
                if (b.optString("toolkit") !in toolkits) throw Http(404, "No such app.")
                matching().forEach { it.reference.delete() }
                val doc = col(path).document()
                doc.set(mapOf("toolkit" to b.optString("toolkit"), "profile" to b.str("profile"), "status" to "INITIATED", "createdAt" to now()))
                approvals[doc.id] = doc.path
                JSONObject().put("url", "http://127.0.0.1:$port/connect/approve/${doc.id}").put("id", doc.id)
            }
            "status" -> JSONObject().put("status", read("$path/${b.optString("id")}")?.get("status") ?: throw Http(404, "No such connection."))
            "disconnect" -> JSONObject().put("disconnected", matching().onEach { it.reference.delete() }.size)
            else -> throw Http(400, "Unknown action.")
        }
    }

    /** The page the sign-in link opens (in the browser's place): opening it approves the connection. */
    private fun approve(ex: HttpExchange, id: String) {
        val path = approvals[id]
        val ok = path != null && read(path) != null
        if (ok) ref(path!!).update("status", "ACTIVE")
        val name = path?.let { read(it)?.get("toolkit") }?.let { toolkits[it] } ?: "This app"
        val text = if (ok) "$name is connected. You can go back to the app." else "This sign-in link is not known or has expired."
        reply(ex, if (ok) 200 else 404, "<!doctype html><html><body><p>$text</p></body></html>", "text/html; charset=utf-8")
    }
}
