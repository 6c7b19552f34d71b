package ai.obrerel.app.data

import ai.obrerel.app.data.Repo._lastError
import ai.obrerel.app.data.Repo._loaded
import ai.obrerel.app.data.Repo.db
import ai.obrerel.app.data.Repo.listenerExecutor
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// One listener over a per-user collection. Each doc is mapped on its own, so a doc that
// fails to map is reported and skipped instead of failing the whole list.
internal suspend fun <T : Any> ProducerScope<List<T>>.rawCollectionFlow(query: (CollectionReference) -> Query, uid: String, path: String, map: (DocumentSnapshot) -> T?) {
    var reg: ListenerRegistration? = null
    try {
        reg = query(db.collection("users").document(uid).collection(path)).addSnapshotListener(listenerExecutor) { s, e ->
            if (e != null) { _lastError.value = "$path: ${e.message ?: e.code.name}"; return@addSnapshotListener }
            // A null mapping result also drops the document, but without recording an error.
            val list = buildList { s?.documents?.forEach { d -> runCatching { map(d) }.onFailure { err -> _lastError.value = "$path/${d.id}: ${err.message}" }.getOrNull()?.let { add(it) } } }
            // The path counts as loaded on any delivered snapshot, even an empty one or one where
            // some documents failed.
            _loaded.value += path
            trySend(list)
        }
    } catch (t: Throwable) { _lastError.value = "$path: ${t.message ?: t.javaClass.simpleName}"; trySend(emptyList()) }
    // reg is null if attaching threw. In that case only the empty list was sent.
    awaitClose { reg?.remove() }
}
