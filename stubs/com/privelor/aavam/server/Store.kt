// The back-end replacement's document store (stands in for Firestore's servers): documents by slash path, kept in
// memory; deep merge, dotted updates, FieldValue sentinels, queries, listeners (watches) and onWrite triggers.
package com.privelor.aavam.server

import java.util.Date

/** update() on a document that does not exist. */
class NotFound(path: String) : Exception("No document to update: $path")

class Store {
    private val lock = Any()
    /**
     * Documents live only in this process's memory, so they are gone when it exits, unlike
     * Firestore, which keeps them on its servers.
     */
    private val docs = HashMap<String, Map<String, Any?>>()
    private val triggers = ArrayList<(String, Map<String, Any?>?, Map<String, Any?>?) -> Unit>()
    private val watches = ArrayList<Watch>()
    private var batchDepth = 0
    private val uncommitted = ArrayList<Write>()
    /** Writes whose triggers wait until the reply to the request that made them is sent (see [triggersAfter]). */
    private val held = ThreadLocal<ArrayList<Write>?>()

    private class Write(val path: String, val before: Map<String, Any?>?, val after: Map<String, Any?>?)
    private class Watch(val q: Q, val cb: (List<Pair<String, Map<String, Any?>>>) -> Unit) {
        var last: List<Pair<String, Map<String, Any?>>>? = null
    }

    /** A query: a collection (or one document when [doc]), filters [field, op, value], orders [field, "asc"|"desc"]. */
    private class Q(spec: Map<String, Any?>) {
        val path = spec["path"] as String
        val doc = spec["doc"] == true
        val where = (spec["where"] as? List<*>).orEmpty().map { it as List<*> }
        val order = (spec["order"] as? List<*>).orEmpty().map { it as List<*> }
        val limit = (spec["limit"] as? Number)?.toInt()
        val last = spec["last"] == true
    }

    fun get(path: String): Map<String, Any?>? = synchronized(lock) { docs[path]?.let { copy(it) } }

    fun set(path: String, data: Map<String, Any?>, merge: Boolean = false) {
        write(path) { old ->
            val now = Date()
            val out = if (merge) copy(old ?: emptyMap()) else HashMap()
            mergeInto(out, data, now, deep = merge)
            out
        }
    }

    fun update(path: String, fields: Map<String, Any?>) {
        write(path) { old ->
            old ?: throw NotFound(path)
            val now = Date()
            val out = copy(old)
            for ((k, v) in fields) {
                val segs = k.split('.')
                var m: MutableMap<String, Any?> = out
                for (s in segs.dropLast(1)) {
                    @Suppress("UNCHECKED_CAST")
                    m = (m[s] as? MutableMap<String, Any?>) ?: HashMap<String, Any?>().also { m[s] = it }
                }
                val r = resolve(v, m[segs.last()], now)
                if (r === DELETE) m.remove(segs.last()) else m[segs.last()] = r
            }
            out
        }
    }

    fun delete(path: String) = write(path) { null }

    fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        docs.entries.filter { parent(it.key) == collectionPath }.sortedBy { it.key }
            .map { it.key.substringAfterLast('/') to copy(it.value) }
    }

    fun deleteTree(path: String) = batch {
        synchronized(lock) { docs.keys.filter { it == path || it.startsWith("$path/") } }.forEach { delete(it) }
    }

    /**
     * Each write inside block changes the documents at once and stays applied if block later
     * throws, unlike a Firestore batch or transaction, which commits all of its writes or none;
     * only the watch pushes and triggers wait for the outermost batch to end.
     */
    fun batch(block: () -> Unit) {
        var writes = emptyList<Write>()
        try {
            synchronized(lock) {
                batchDepth++
                try { block() } finally { if (--batchDepth == 0) writes = commitLocked() }
            }
        } finally { fire(writes) }
    }

    /**
     * Triggers run on the thread that made the write, once per write and in write order, and their
     * exceptions are printed and dropped; Cloud Functions runs Firestore triggers asynchronously,
     * at least once and in no guaranteed order.
     */
    fun onWrite(trigger: (path: String, before: Map<String, Any?>?, after: Map<String, Any?>?) -> Unit) {
        synchronized(lock) { triggers += trigger }
    }

    /**
     * Runs [answer] (a request's handling and its reply), then the triggers of the writes it made: Cloud Functions'
     * triggers run after the write that fired them is committed and answered.
     */
    fun triggersAfter(answer: () -> Unit) {
        val writes = ArrayList<Write>()
        held.set(writes)
        try { answer() } finally { held.remove() }
        fire(writes)
    }

    fun newId(): String = (1..20).map { ID_CHARS.random() }.joinToString("")

    /** Runs a query given as the wire's spec map; results are (id, data). */
    fun query(spec: Map<String, Any?>): List<Pair<String, Map<String, Any?>>> = synchronized(lock) { run(Q(spec)) }

    /** Calls [cb] now with the query's results and again whenever a write changes them; returns the remover. */
    fun watch(spec: Map<String, Any?>, cb: (List<Pair<String, Map<String, Any?>>>) -> Unit): () -> Unit {
        val w = Watch(Q(spec), cb)
        synchronized(lock) {
            watches += w
            w.last = run(w.q)
            cb(w.last!!)
        }
        return { synchronized(lock) { watches -= w } }
    }

    private fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val writes = synchronized(lock) {
            val before = docs[path]
            val after = change(before)
            if (after == null) docs.remove(path) else docs[path] = after
            uncommitted += Write(path, before, after)
            if (batchDepth == 0) commitLocked() else emptyList()
        }
        fire(writes)
    }

    /** Tells the watches touched by the uncommitted writes (under the lock, so pushes keep the write order). */
    private fun commitLocked(): List<Write> {
        val writes = ArrayList(uncommitted)
        uncommitted.clear()
        for (w in watches.toList()) {
            val touched = writes.any { if (w.q.doc) it.path == w.q.path else parent(it.path) == w.q.path }
            if (!touched) continue
            val now = run(w.q)
            if (now != w.last) {
                w.last = now
                w.cb(now)
            }
        }
        return writes
    }

    private fun fire(writes: List<Write>) {
        if (writes.isEmpty()) return
        held.get()?.let { it += writes; return }
        val ts = synchronized(lock) { triggers.toList() }
        for (w in writes) for (t in ts) {
            try { t(w.path, w.before?.let { copy(it) }, w.after?.let { copy(it) }) } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun run(q: Q): List<Pair<String, Map<String, Any?>>> {
        if (q.doc) return listOfNotNull(docs[q.path]?.let { q.path.substringAfterLast('/') to copy(it) })
        var rows = docs.entries.filter { parent(it.key) == q.path }.map { it.key.substringAfterLast('/') to it.value }
        for (f in q.where) {
            val name = f[0] as String
            val v = f[2]
            rows = rows.filter { (_, d) ->
                val x = field(d, name)
                // Only ==, != and array-contains are known here; any other operator that Firestore
                // supports, such as <, in or array-contains-any, throws.
                x !== MISSING && when (f[1]) {
                    "==" -> same(x, v)
                    "!=" -> !same(x, v)
                    "array-contains" -> (x as? List<*>)?.any { same(it, v) } == true
                    else -> error("unsupported filter ${f[1]}")
                }
            }
        }
        for (o in q.order) rows = rows.filter { field(it.second, o[0] as String) !== MISSING }
        val lastDesc = q.order.lastOrNull()?.get(1) == "desc"
        rows = rows.sortedWith { a, b ->
            for (o in q.order) {
                val c = cmp(field(a.second, o[0] as String), field(b.second, o[0] as String))
                if (c != 0) return@sortedWith if (o[1] == "desc") -c else c
            }
            if (lastDesc) b.first.compareTo(a.first) else a.first.compareTo(b.first)
        }
        if (q.limit != null) rows = if (q.last) rows.takeLast(q.limit) else rows.take(q.limit)
        return rows.map { it.first to copy(it.second) }
    }

    private fun mergeInto(out: MutableMap<String, Any?>, src: Map<String, Any?>, now: Date, deep: Boolean) {
        for ((k, v) in src) {
            val cur = out[k]
            if (deep && v is Map<*, *> && !isSentinel(v) && cur is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val m = copy(cur as Map<String, Any?>)
                @Suppress("UNCHECKED_CAST")
                mergeInto(m, v as Map<String, Any?>, now, true)
                out[k] = m
            } else {
                val r = resolve(v, cur, now)
                if (r === DELETE) out.remove(k) else out[k] = r
            }
        }
    }

    companion object {
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val DELETE = Any()
        private val MISSING = Any()

        fun parent(path: String) = path.substringBeforeLast('/', "")

        private fun isSentinel(v: Any?) = v is Map<*, *> && v.containsKey("__fv")

        /** A value as stored: sentinels applied against [old], numbers widened, maps and lists copied. */
        private fun resolve(v: Any?, old: Any?, now: Date): Any? {
            if (isSentinel(v)) {
                val m = v as Map<*, *>
                val values = (m["values"] as? List<*>).orEmpty().map { copyValue(it) }
                val list = (old as? List<*>).orEmpty()
                // Any __fv kind besides serverTimestamp, arrayUnion and arrayRemove removes the
                // field here, whereas Firestore's FieldValue.increment adds to a number.
                return when (m["__fv"]) {
                    "serverTimestamp" -> now
                    "arrayUnion" -> ArrayList(list + values.filter { x -> list.none { same(it, x) } })
                    "arrayRemove" -> ArrayList(list.filter { x -> values.none { same(it, x) } })
                    else -> DELETE
                }
            }
            return when (v) {
                is Map<*, *> -> HashMap<String, Any?>().also { out ->
                    v.forEach { (k, x) -> resolve(x, null, now).let { if (it !== DELETE) out[k as String] = it } }
                }
                is List<*> -> ArrayList(v.map { resolve(it, null, now) })
                else -> copyValue(v)
            }
        }

        /** A deep copy holding only plain values (Int becomes Long, Float becomes Double, as Firestore stores them). */
        @Suppress("UNCHECKED_CAST")
        fun copy(m: Map<String, Any?>): HashMap<String, Any?> = copyValue(m) as HashMap<String, Any?>

        fun copyValue(v: Any?): Any? = when (v) {
            is Map<*, *> -> HashMap<String, Any?>().also { out -> v.forEach { (k, x) -> out[k as String] = copyValue(x) } }
            is List<*> -> ArrayList(v.map { copyValue(it) })
            is Set<*> -> ArrayList(v.map { copyValue(it) })
            is Int -> v.toLong()
            is Short -> v.toLong()
            is Byte -> v.toLong()
            is Float -> v.toDouble()
            is Date -> Date(v.time)
            else -> v
        }

        private fun field(d: Map<String, Any?>, path: String): Any? {
            var cur: Any? = d
            for (s in path.split('.')) {
                if (cur !is Map<*, *> || !cur.containsKey(s)) return MISSING
                cur = cur[s]
            }
            return cur
        }

        private fun rank(v: Any?) = when (v) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Date -> 3
            is String -> 4
            is ByteArray -> 5
            is List<*> -> 8
            is Map<*, *> -> 9
            else -> 10
        }

        fun same(a: Any?, b: Any?) = cmp(a, b) == 0

        /** Firestore's value order: null, booleans, numbers, timestamps, strings, bytes, arrays, maps. */
        fun cmp(a: Any?, b: Any?): Int {
            val r = rank(a) - rank(b)
            if (r != 0) return r
            return when (a) {
                is Boolean -> a.compareTo(b as Boolean)
                is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is Date -> a.compareTo(b as Date)
                is String -> a.compareTo(b as String)
                is List<*> -> {
                    val l = b as List<*>
                    for (i in 0 until minOf(a.size, l.size)) cmp(a[i], l[i]).let { if (it != 0) return it }
                    a.size - l.size
                }
                is Map<*, *> -> {
                    val m = b as Map<*, *>
                    val ka = a.keys.map { it as String }.sorted()
                    val kb = m.keys.map { it as String }.sorted()
                    for (i in 0 until minOf(ka.size, kb.size)) {
                        ka[i].compareTo(kb[i]).let { if (it != 0) return it }
                        cmp(a[ka[i]], m[kb[i]]).let { if (it != 0) return it }
                    }
                    ka.size - kb.size
                }
                null -> 0
                else -> if (a == b) 0 else a.toString().compareTo(b.toString())
            }
        }
    }
}
