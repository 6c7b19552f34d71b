/*
 * Posts a JSON payload to the connect endpoint with the user's bearer token and returns the parsed
 * reply, or any error, as a Result.
 */
package ai.obrerel.app.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Authenticated POST of the payload to the connect endpoint. */
internal suspend fun apiConnect(payload: JSONObject): Result<JSONObject> {
  // With no ID token it returns a failure before building the request.
  val idToken = Api.idToken() ?: return Result.failure(IllegalStateException("Not signed in"))
  val req = Request.Builder().url("https://api.app.example/api/connect.php")
    .header("Authorization", "Bearer $idToken")
    .post(payload.toString().toRequestBody(Api.JSON)).build()
  return try {
    Result.success(Api.http.newCall(req).execute().use { r ->
      val j = runCatching { JSONObject(r.body?.string() ?: "") }.getOrDefault(JSONObject())
      // Unlike apiCall, the error text comes from the error field, falling back to HTTP plus the
      // status code.
      if (!r.isSuccessful) throw RuntimeException(j.optString("error").ifBlank { "HTTP ${r.code}" }); j
    })
  } catch (e: Throwable) { Result.failure(e) }
}
