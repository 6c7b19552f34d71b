package ai.obrerel.app.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emit a single top-level `{path}/{id}` document, or null when [uid] is null. Listener errors
 * are reported on [Repo.lastError].
 */
internal suspend fun <T : Any> FlowCollector<T?>.emitSharedTopDoc(
    uid: String?,
    path: String,
    id: String,
    map: (DocumentSnapshot) -> T?,
) {
    val flow: Flow<T?> = if (uid == null) flowOf(null) else callbackFlow {
        var registration: ListenerRegistration? = null
        try {
            // Top-level path, not under users/{uid}; [uid] only decides whether to listen at all.
            registration = Repo.db.collection(path).document(id)
                .addSnapshotListener(Repo.listenerExecutor) { snapshot, error ->
                    if (error != null) {
                        Repo._lastError.value =
                            "$path/$id: ${error.message ?: error.code.name}"
                        // Nothing is sent for an error, so collectors keep the last value they
                        // received.
                        return@addSnapshotListener
                    }
                    // A missing document and a throwing mapper both become null; only the mapper
                    // failure is reported on lastError.
                    val doc = if (snapshot == null || !snapshot.exists()) null else {
                        val mapped = runCatching { map(snapshot) }
                        mapped.exceptionOrNull()?.let { e ->
                            Repo._lastError.value = "$path/$id: ${e.message}"
                        }
                        mapped.getOrNull()
                    }
                    trySend(doc)
                }
        } catch (t: Throwable) {
            // Emit null and surface the cause when registration fails.
            Repo._lastError.value = "$path/$id: ${t.message ?: t.javaClass.simpleName}"
            trySend(null)
        }
        // Removes the listener on cancellation; it is skipped when addSnapshotListener threw.
        awaitClose { registration?.remove() }
    }
    emitAll(flow)
}
