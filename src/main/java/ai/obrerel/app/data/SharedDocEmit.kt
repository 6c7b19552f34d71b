package ai.obrerel.app.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emit the raw doc flow for user [uid], or null when [uid] is null.
 */
internal suspend fun <T : Any> FlowCollector<T?>.emitSharedDoc(
    uid: String?,
    path: String,
    id: String,
    map: (DocumentSnapshot) -> T?,
) {
    // flowOf(null) emits a single null and completes, so emitAll returns right after.
    val flow = if (uid == null) flowOf(null)
    else Repo.rawDocFlow(uid, path, id, map)
    emitAll(flow)
}
