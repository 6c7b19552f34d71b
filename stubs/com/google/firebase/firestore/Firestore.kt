// STAND-IN for Cloud Firestore (the Android SDK is not served by any registry here). A small
// in-memory document store in one process, with only the members this app and the backend
// stand-in call: collections and documents under slash paths, ordered and limited queries,
// snapshot listeners delivered on the caller's executor and fired again on every change,
// set (with merge), update, delete and reads returning real play-services Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

class FirebaseFirestore private constructor() {
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = CopyOnWriteArrayList<Watch>()

    /**
     * Any path is accepted here, unlike Firestore, which throws when a collection path has an even
     * number of segments or a document path an odd one; document() below skips the same check.
     */
    fun collection(path: String) = CollectionReference(this, path.trim('/'))

    fun document(path: String) = DocumentReference(this, path.trim('/'))

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    /** The documents directly under a collection path, in id order. */
    internal fun children(collection: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.subMap("$collection/", "$collection/\uffff").entries
            .filter { it.key.indexOf('/', collection.length + 1) < 0 }
            .map { it.key to it.value }
    }

    /** Applies [change] to the document at [path] (null removes it), then fires the listeners it concerns. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(this) {
            val next = change(docs[path])
            if (next == null) docs.remove(path) else docs[path] = next
        }
        val parent = path.substringBeforeLast('/')
        watches.filter { it.path == path || it.path == parent }.forEach { it.fire() }
    }

    internal fun watch(w: Watch): ListenerRegistration {
        watches.add(w)
        w.fire()
        return ListenerRegistration { watches.remove(w) }
    }

    internal class Watch(val path: String, private val executor: Executor, private val snapshot: () -> Any) {
        lateinit var deliver: (Any) -> Unit
        @Volatile var removed = false

        fun fire() {
            val s = snapshot()
            executor.execute { if (!removed) deliver(s) }
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic fun getInstance(): FirebaseFirestore = shared

        /** Firestore keeps whole numbers as Long and maps and lists as copies. */
        internal fun normalize(v: Any?): Any? = when (v) {
            is Int -> v.toLong()
            is Short -> v.toLong()
            is Byte -> v.toLong()
            is Float -> v.toDouble()
            is Map<*, *> -> v.entries.associate { (k, x) -> k.toString() to normalize(x) }
            is List<*> -> v.map { normalize(it) }
            is Array<*> -> v.map { normalize(it) }
            else -> v
        }

        internal fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
            val out = LinkedHashMap(old)
            new.forEach { (k, v) ->
                val o = out[k]
                @Suppress("UNCHECKED_CAST")
                out[k] = if (o is Map<*, *> && v is Map<*, *>) merge(o as Map<String, Any?>, v as Map<String, Any?>) else v
            }
            return out
        }
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Only two codes exist here, where Firestore's Code enum has many more.
 */
class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        @JvmStatic fun merge(): SetOptions = MERGE
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val order: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = -1,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(db, collectionPath, order + (field to direction), max)

    /**
     * Zero gives an empty result and a negative value gives no limit in this stub, unlike
     * Firestore, which throws for a limit that is not positive.
     */
    fun limit(limit: Long) = Query(db, collectionPath, order, limit)

    private fun snapshot(): QuerySnapshot {
        var list = db.children(collectionPath).map { (path, data) -> DocumentSnapshot(DocumentReference(db, path), data) }
        // Like Firestore, ordering by a field leaves out the documents that lack it.
        order.forEach { (f, _) -> list = list.filter { it.get(f) != null } }
        if (order.isNotEmpty()) {
            list = list.sortedWith { a, b ->
                order.firstNotNullOfOrNull { (f, dir) ->
                    val c = compareValues(a.get(f) as? Comparable<Any>, b.get(f) as? Comparable<Any>)
                    (if (dir == Direction.DESCENDING) -c else c).takeIf { it != 0 }
                } ?: 0
            }
        }
        if (max >= 0) list = list.take(max.toInt())
        return QuerySnapshot(list)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(executor: Executor, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val w = FirebaseFirestore.Watch(collectionPath, executor) { snapshot() }
        w.deliver = { listener.onEvent(it as QuerySnapshot, null) }
        val reg = db.watch(w)
        return ListenerRegistration { w.removed = true; reg.remove() }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, val path: String) : Query(db, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(newId())

    fun document(documentPath: String) = DocumentReference(db, "$path/${documentPath.trim('/')}")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return ref.set(data).continueWith { ref }
    }

    private fun newId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars.random() }.joinToString("")
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')
    val parent: CollectionReference get() = CollectionReference(db, path.substringBeforeLast('/'))

    fun collection(collectionPath: String) = CollectionReference(db, "$path/${collectionPath.trim('/')}")

    @Suppress("UNCHECKED_CAST")
    fun set(data: Map<String, Any?>): Task<Void> {
        db.write(path) { FirebaseFirestore.normalize(data) as Map<String, Any?> }
        return Tasks.forResult(null)
    }

    @Suppress("UNCHECKED_CAST")
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        db.write(path) { old -> FirebaseFirestore.merge(old ?: emptyMap(), FirebaseFirestore.normalize(data) as Map<String, Any?>) }
        return Tasks.forResult(null)
    }

    /** Sets the given fields; a dotted key reaches into a map. Fails when the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> {
        var missing = false
        db.write(path) { old ->
            if (old == null) { missing = true; null } else {
                var out: Map<String, Any?> = old
                data.forEach { (k, v) ->
                    val nested = k.split('.').reversed().fold(FirebaseFirestore.normalize(v)) { acc, part -> mapOf(part to acc) }
                    @Suppress("UNCHECKED_CAST")
                    out = FirebaseFirestore.merge(out, nested as Map<String, Any?>)
                }
                out
            }
        }
        return if (missing) Tasks.forException(FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
        else Tasks.forResult(null)
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val m = linkedMapOf(field to value)
        moreFieldsAndValues.toList().chunked(2).forEach { (k, v) -> m[k as String] = v }
        return update(m)
    }

    fun delete(): Task<Void> {
        db.write(path) { null }
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(path)))

    fun addSnapshotListener(executor: Executor, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val w = FirebaseFirestore.Watch(path, executor) { DocumentSnapshot(this, db.read(path)) }
        w.deliver = { listener.onEvent(it as DocumentSnapshot, null) }
        val reg = db.watch(w)
        return ListenerRegistration { w.removed = true; reg.remove() }
    }
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    /** The document's fields (null values left out), or null when it does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.filterValues { it != null } as Map<String, Any>?

    fun exists(): Boolean = fields != null

    /**
     * A field stored as null counts as absent here, and data also leaves such fields out, unlike
     * Firestore, which keeps null fields in getData and reports them in contains.
     */
    fun contains(field: String): Boolean = get(field) != null

    /** A field's value; a dotted path reaches into maps. */
    fun get(field: String): Any? =
        field.split('.').fold(fields as Any?) { v, part -> (v as? Map<*, *>)?.get(part) }

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
