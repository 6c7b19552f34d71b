package ai.obrerel.app.data

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emit the raw collection flow for user [uid], or an empty list (clearing the loaded set)
 * when [uid] is null.
 */
internal suspend fun <T : Any> FlowCollector<List<T>>.emitSharedCollection(
    uid: String?,
    path: String,
    query: (CollectionReference) -> Query,
    map: (DocumentSnapshot) -> T?,
) {
    val flow = if (uid == null) {
        // Clears the loaded set before emitting, so no entries from a previous user stay marked as
        // loaded.
        Repo._loaded.value = emptySet()
        flowOf(emptyList<T>())
    } else {
        Repo.rawCollectionFlow(uid, path, query, map)
    }
    // For a null user this emits one empty list and then returns.
    emitAll(flow)
}
