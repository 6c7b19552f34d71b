/*
 * Stamps users/{uid} with onboardedAt in epoch milliseconds, merging so other fields stay, and
 * discards any failure through runCatching.
 */
package ai.obrerel.app.data

import ai.obrerel.app.data.Repo.db
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

internal suspend fun markOnboardedRemote(uid: String) { runCatching { db.collection("users").document(uid).set(mapOf("onboardedAt" to System.currentTimeMillis()), SetOptions.merge()).await() } }
