package ai.obrerel.app.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emit the raw doc flow for user [s], or null when [s] is null.
 */
internal suspend fun <T : Any> FlowCollector<T?>.emitSharedDoc(
    s: String?,
    path: String,
    id: String,
    map: (DocumentSnapshot) -> T?,
) {
    // flowOf(null) emits a single null and completes, so emitAll returns right after.
    val flow = if (s == null) flowOf(null)
    else Repo.rawDocFlow(s, path, id, map)
    emitAll(flow)
}
