/*
 * Sends an authenticated JSON request to the versioned API and returns either the parsed reply or
 * any error, wrapped in a Result.
 */
package ai.obrerel.app.data

import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import org.json.JSONObject

/** Authenticated JSON call to /api/v1. GET/DELETE bodyless, POST/PATCH send the body or an empty object. */
internal suspend fun apiCall(path: String, method: String, body: JSONObject?): Result<JSONObject> {
  // With no ID token it fails at once, without touching the network.
  val idToken = Api.idToken() ?: return Result.failure(IllegalStateException("Not signed in"))
  val b = Request.Builder().url("https://api.app.example/api/v1$path").header("Authorization", "Bearer $idToken")
  // Any method other than POST, PATCH or DELETE falls back to GET.
  when (method) {
    "POST" -> b.post((body ?: JSONObject()).toString().toRequestBody(Api.JSON))
    "PATCH" -> b.patch((body ?: JSONObject()).toString().toRequestBody(Api.JSON))
    "DELETE" -> b.delete()
    else -> b.get()
  }
  return try {
    Result.success(Api.http.newCall(b.build()).execute().use { r ->
      val t = r.body?.string()
      // A missing or non-JSON body becomes an empty object, so an error reply with no body still
      // yields a message.
      val j = runCatching { JSONObject(t ?: "") }.getOrDefault(JSONObject())
      // Non-2xx replies throw with the body's message field or, if blank, text like HTTP 404; the
      // catch turns this into a failure.
      if (!r.isSuccessful) throw RuntimeException(j.optString("message").ifBlank { "HTTP ${r.code}" })
      j
    })
  } catch (e: Throwable) { Result.failure(e) }
}
