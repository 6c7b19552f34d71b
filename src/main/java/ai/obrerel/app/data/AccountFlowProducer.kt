/*
 * Streams the users/{uid} document into the channel as Account values, keeping a snapshot listener
 * attached until the collector goes away.
 */
package ai.obrerel.app.data

import ai.obrerel.app.data.Repo._lastError
import ai.obrerel.app.data.Repo.db
import ai.obrerel.app.data.Repo.listenerExecutor
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<Account?>.accountFlowProducer(uid: String) {
    var reg: ListenerRegistration? = null
    try {
        // Listener errors only set _lastError and send nothing.
        reg = db.collection("users").document(uid).addSnapshotListener(listenerExecutor) { d, e ->
            if (e != null) { _lastError.value = "users/$uid: ${e.message ?: e.code.name}"; return@addSnapshotListener }
            // A missing document sends a default Account(), so null is sent only when attaching
            // the listener throws.
            trySend(if (d != null && d.exists())
                Account(d.getString("plan") ?: "", d.getLong("bonusCloud") ?: 0L, d.getLong("lifetimeCloud") ?: 0L)
            else Account())
        }
    } catch (t: Throwable) { _lastError.value = "users/$uid: ${t.message ?: t.javaClass.simpleName}"; trySend(null) }
    awaitClose { reg?.remove() }
}
