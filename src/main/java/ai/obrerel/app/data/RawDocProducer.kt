package ai.obrerel.app.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Producer body of [Repo.rawDocFlow]: listens to `users/{uid}/{path}/{id}` and sends the mapped
 * document, or null when it is missing.
 */
internal suspend fun <T : Any> ProducerScope<T?>.rawDocProducer(
    uid: String,
    path: String,
    id: String,
    map: (DocumentSnapshot) -> T?,
) {
    // Stays null if registration throws, so the awaitClose block then has nothing to remove.
    var registration: ListenerRegistration? = null
    try {
        registration = Repo.db.collection("users").document(uid).collection(path).document(id)
            .addSnapshotListener(Repo.listenerExecutor) { snapshot, error ->
                // Listener errors are reported on lastError; nothing is sent for them.
                if (error != null) {
                    Repo._lastError.value = "$path/$id: ${error.message ?: error.code.name}"
                    return@addSnapshotListener
                }
                if (snapshot == null || !snapshot.exists()) {
                    // The callback is not a suspend context, so the non-suspending trySend is
                    // used.
                    trySend(null)
                    return@addSnapshotListener
                }

                // A throwing mapper is caught, reported on lastError, and sent as null, so the
                // listener keeps delivering later snapshots.
                val mapped = runCatching { map(snapshot) }
                mapped.exceptionOrNull()?.let { e ->
                    Repo._lastError.value = "$path/$id: ${e.message}"
                }
                trySend(mapped.getOrNull())
            }
    } catch (t: Throwable) {
        // Emit a clean null ("no data") and surface the cause instead.
        Repo._lastError.value = "$path/$id: ${t.message ?: t.javaClass.simpleName}"
        trySend(null)
    }
    // Suspends until the collector cancels; the listener is removed only then.
    awaitClose { registration?.remove() }
}
