// Stand-in for Cloud Firestore's Android client (the real SDK isn't served here), with only the members the app calls:
// reads, writes, queries and snapshot listeners go to the back-end replacement in stubs/com/privelor/aavam/server
// through BackendClient. Listeners are called on the main thread, at once and again on every change.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.privelor.aavam.server.BackendClient
import java.util.Date

class FirebaseFirestore private constructor() {
    /**
     * Neither method checks the path's segment count. The real client throws
     * IllegalArgumentException for a collection path with an even number of segments, or a
     * document path with an odd number.
     */
    fun collection(path: String) = CollectionReference(path)
    fun document(path: String) = DocumentReference(path)

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only four codes exist here, where the real enum has the full set, from OK to
     * UNAUTHENTICATED. Wire.fail turns any other back-end code into INTERNAL.
     */
    enum class Code { NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE, INTERNAL }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        @JvmStatic fun merge() = MERGE
    }
}

class FieldValue private constructor(internal val kind: String, internal val values: List<Any?> = emptyList()) {
    companion object {
        @JvmStatic fun serverTimestamp() = FieldValue("serverTimestamp")
        @JvmStatic fun delete() = FieldValue("delete")
        @JvmStatic fun arrayUnion(vararg elements: Any?) = FieldValue("arrayUnion", elements.toList())
        @JvmStatic fun arrayRemove(vararg elements: Any?) = FieldValue("arrayRemove", elements.toList())
    }
}

/** App values to the wire's plain java values, and back (a Timestamp travels as a java.util.Date). */
internal object Wire {
    fun encode(v: Any?): Any? = when (v) {
        null, is String, is Boolean, is Long, is Double, is ByteArray, is Date -> v
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        is Timestamp -> v.toDate()
        is FieldValue -> hashMapOf("__fv" to v.kind, "values" to ArrayList(v.values.map { encode(it) }))
        is Map<*, *> -> HashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k as String] = encode(x) } }
        is Iterable<*> -> ArrayList(v.map { encode(it) })
        is Array<*> -> ArrayList(v.map { encode(it) })
        is Enum<*> -> v.name
        else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${v.javaClass.name}")
    }

    fun decode(v: Any?): Any? = when (v) {
        is Date -> Timestamp(v)
        is Map<*, *> -> v.entries.associate { (k, x) -> k as String to decode(x) }
        is List<*> -> v.map { decode(it) }
        else -> v
    }

    @Suppress("UNCHECKED_CAST")
    fun doc(path: String, data: Any?) = DocumentSnapshot(path, decode(data) as Map<String, Any?>?)

    fun fail(code: String, message: String) = FirebaseFirestoreException(
        message, FirebaseFirestoreException.Code.entries.firstOrNull { it.name == code.uppercase().replace('-', '_') }
            ?: FirebaseFirestoreException.Code.INTERNAL)

    fun <T> request(op: String, args: Map<String, Any?>, convert: (Any?) -> T): Task<T> =
        BackendClient.request(op, args, ::fail, convert)
}

open class Query internal constructor(
    internal val path: String,
    private val where: List<List<Any?>> = emptyList(),
    private val order: List<List<Any?>> = emptyList(),
    private val limit: Long? = null,
    private val last: Boolean = false,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(w: List<Any?>? = null, o: List<Any?>? = null, limit: Long? = this.limit, last: Boolean = this.last) =
        Query(path, where + listOfNotNull(w), order + listOfNotNull(o), limit, last)

    fun whereEqualTo(field: String, value: Any?) = with(w = listOf(field, "==", Wire.encode(value)))
    fun whereNotEqualTo(field: String, value: Any?) = with(w = listOf(field, "!=", Wire.encode(value)))
    fun whereArrayContains(field: String, value: Any) = with(w = listOf(field, "array-contains", Wire.encode(value)))
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        with(o = listOf(field, if (direction == Direction.DESCENDING) "desc" else "asc"))
    fun limit(limit: Long) = with(limit = limit, last = false)
    /**
     * No orderBy is required here. The real client throws IllegalStateException when a limitToLast
     * query with no orderBy clause is run or listened to.
     */
    fun limitToLast(limit: Long) = with(limit = limit, last = true)

    private fun spec(): Map<String, Any?> = hashMapOf(
        "path" to path, "where" to ArrayList(where.map { ArrayList(it) }), "order" to ArrayList(order.map { ArrayList(it) }),
        "limit" to limit, "last" to last,
    )

    private fun rows(v: Any?) = (v as List<*>).map { r -> (r as List<*>).let { Wire.doc("$path/${it[0]}", it[1]) } }

    fun get(): Task<QuerySnapshot> = Wire.request("query", mapOf("spec" to spec())) { rows(it).let { d -> QuerySnapshot(d, d.map { DocumentChange(DocumentChange.Type.ADDED, it) }) } }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var shown = emptyList<DocumentSnapshot>()
        val reg = watch(spec(), { rows -> rows.map { Wire.doc("$path/${it.first}", it.second) } }, { listener.onEvent(null, it) }) { docs, prev ->
            val before = prev.orEmpty().associateBy { it.id }
            val now = docs.map { it.id }.toSet()
            val changes = docs.mapNotNull { d ->
                val old = before[d.id]
                when {
                    old == null -> DocumentChange(DocumentChange.Type.ADDED, d)
                    old.data != d.data -> DocumentChange(DocumentChange.Type.MODIFIED, d)
                    else -> null
                }
            } + prev.orEmpty().filter { it.id !in now }.map { DocumentChange(DocumentChange.Type.REMOVED, it) }
            shown = docs
            listener.onEvent(QuerySnapshot(docs, changes), null)
        }
        // With EXCLUDE, a local add reaches this listener only once the back end echoes it. The
        // real client raises local writes at once, with hasPendingWrites set, even without
        // metadata changes; INCLUDE there only adds metadata-only events.
        if (metadataChanges == MetadataChanges.EXCLUDE) return reg
        // This phone's own new documents show at once, with pending writes, until the back end's copy arrives; a
        // pending copy that comes after the back end's is dropped.
        val hook = path to hook@{ d: DocumentSnapshot, rejected: Boolean ->
            if (!rejected && shown.any { it.id == d.id && !it.metadata.hasPendingWrites() }) return@hook
            shown = shown.filter { it.id != d.id } + listOfNotNull(d.takeIf { !rejected })
            listener.onEvent(QuerySnapshot(shown, listOf(DocumentChange(if (rejected) DocumentChange.Type.REMOVED else DocumentChange.Type.ADDED, d))), null)
        }
        LocalWrites.hooks += hook
        return ListenerRegistration { LocalWrites.hooks -= hook; reg.remove() }
    }
}

/** Listeners (with metadata changes) that see this phone's added documents before the back end confirms them. */
internal object LocalWrites {
    val hooks = java.util.concurrent.CopyOnWriteArrayList<Pair<String, (DocumentSnapshot, Boolean) -> Unit>>()

    /** Shows the added document at once, and takes it away again if the back end refuses the write. */
    fun <T> added(ref: DocumentReference, data: Map<String, Any?>, write: Task<T>): Task<T> {
        // A server timestamp has no value until the back end sets it.
        val doc = DocumentSnapshot(ref.path, data.mapValues { (_, v) -> if (v is FieldValue) null else v }, pending = true)
        fun tell(rejected: Boolean) = BackendClient.onMain { hooks.filter { it.first == ref.path.substringBeforeLast('/') }.forEach { it.second(doc, rejected) } }
        tell(false)
        // As the real client does, the refused document leaves the listeners before the write's task fails.
        val out = TaskCompletionSource<T>()
        write.addOnCompleteListener({ it.run() }) { t ->
            if (t.isSuccessful) out.setResult(t.result) else { tell(true); BackendClient.onMain { out.setException(t.exception!!) } }
        }
        return out.task
    }
}

/**
 * Registers a server watch; each push is turned into [T] on the receiving thread and handed, with the previous [T],
 * to [deliver] on the main thread.
 */
internal fun <T> watch(
    spec: Map<String, Any?>,
    convert: (List<Pair<String, Map<String, Any?>>>) -> T,
    error: (FirebaseFirestoreException) -> Unit,
    deliver: (T, T?) -> Unit,
): ListenerRegistration {
    var removed = false
    var prev: T? = null
    val stop = BackendClient.listen(spec, { rows ->
        val value = convert(rows)
        BackendClient.onMain { if (!removed) deliver(value, prev).also { prev = value } }
    }) { e -> BackendClient.onMain { if (!removed) error(Wire.fail("unavailable", e.toString())) } }
    return ListenerRegistration { removed = true; stop() }
}

private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

class CollectionReference internal constructor(path: String) : Query(path) {
    val id: String get() = path.substringAfterLast('/')
    fun document() = DocumentReference("$path/${(1..20).map { ID_CHARS.random() }.joinToString("")}")
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return LocalWrites.added(ref, data, Wire.request("set", mapOf("path" to ref.path, "data" to Wire.encode(data))) { ref })
    }
}

class DocumentReference internal constructor(val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(collectionPath: String) = CollectionReference("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Wire.request("get", mapOf("path" to path)) { Wire.doc(path, it) }

    /**
     * set, update and delete reach listeners only after the back end changes the data. Only
     * CollectionReference.add goes through LocalWrites, whereas the real client shows every local
     * write at once.
     */
    fun set(data: Map<String, Any?>): Task<Void?> = write("set", data, false)
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = write("set", data, true)
    fun update(data: Map<String, Any?>): Task<Void?> = write("update", data, false)
    fun delete(): Task<Void?> = Wire.request("delete", mapOf("path" to path)) { null }

    private fun write(op: String, data: Map<String, Any?>, merge: Boolean): Task<Void?> =
        Wire.request(op, mapOf("path" to path, "data" to Wire.encode(data), "merge" to merge)) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        watch(hashMapOf("path" to path, "doc" to true), { rows -> Wire.doc(path, rows.firstOrNull()?.second) }, { listener.onEvent(null, it) }) { d, _ ->
            listener.onEvent(d, null)
        }
}

class SnapshotMetadata internal constructor(private val pendingWrites: Boolean) {
    fun hasPendingWrites() = pendingWrites
}

class DocumentSnapshot internal constructor(path: String, internal val data: Map<String, Any?>?, pending: Boolean = false) {
    val id: String = path.substringAfterLast('/')
    /** Only a document this phone added and the back end hasn't confirmed yet has pending writes. */
    val metadata = SnapshotMetadata(pending)

    fun exists() = data != null

    fun get(field: String): Any? {
        var cur: Any? = data
        for (s in field.split('.')) cur = (cur as? Map<*, *>)?.get(s)
        return cur
    }

    private inline fun <reified T> typed(field: String): T? = when (val v = get(field)) {
        null -> null
        is T -> v
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()
    fun getTimestamp(field: String): Timestamp? = typed(field)
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
