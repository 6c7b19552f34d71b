/*
 * Streams a profile's credentials subcollection as lists of Login, rebuilding the whole list from
 * each snapshot and removing the listener when the channel closes.
 */
package ai.obrerel.app.data

import ai.obrerel.app.data.Repo._lastError
import ai.obrerel.app.data.Repo.db
import ai.obrerel.app.data.Repo.listenerExecutor
import ai.obrerel.app.data.Repo.num
import ai.obrerel.app.data.Repo.str
import ai.obrerel.app.data.Repo.uid
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// Logins flow for one profile, read from users/{uid}/profiles/{profileId}/credentials.
// Emits an empty list when no user is signed in.
internal suspend fun ProducerScope<List<Login>>.loginsProducer(profileId: String) {
    // After sending the empty list, awaitClose keeps the producer suspended, so the flow does not
    // complete until the collector cancels.
    val u = uid ?: run { trySend(emptyList()); awaitClose(); return }
    var reg: ListenerRegistration? = null
    try {
        reg = db.collection("users").document(u)
            .collection("profiles").document(profileId).collection("credentials")
            .addSnapshotListener(listenerExecutor) { s, e ->
                if (e != null) { _lastError.value = "logins: ${e.message ?: e.code.name}"; return@addSnapshotListener }
                // A null snapshot maps to an empty list; each document's id becomes the Login id,
                // and its fields are read through the str and num helpers.
                val items = s?.documents?.map { d ->
                    Login(d.id, d.str("site"), d.str("username"), d.str("label"), d.num("createdAt"))
                } ?: emptyList()
                trySend(items)
            }
    } catch (t: Throwable) { _lastError.value = "logins: ${t.message ?: t.javaClass.simpleName}"; trySend(emptyList()) }
    awaitClose { reg?.remove() }
}
