// The phone's side of the wire to the back-end replacement (BackendServer): one connection per process, used by the
// Firebase stand-ins in stubs/com/google/firebase. The server is at [BackendClient.address], else the system property
// `aavam.server` ("host:port"), else loopback port 8787.
package com.privelor.aavam.server

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object BackendClient {
    /** "host:port" of the back end; set it (or -Daavam.server) before the app's first call. */
    @Volatile var address: String? = null
    /** The signed-in uid, sent with every request; kept by the FirebaseAuth stand-in. */
    @Volatile var uid: String? = null

    private val ids = AtomicLong()
    private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "aavam-send").apply { isDaemon = true } }
    private var conn: Conn? = null

    private class Conn(val addr: String) {
        val socket = Socket(addr.substringBeforeLast(':'), addr.substringAfterLast(':').toInt())
        val out = ObjectOutputStream(BufferedOutputStream(socket.getOutputStream())).also { it.flush() }
        val replies = ConcurrentHashMap<Long, (Map<String, Any?>) -> Unit>()
        val pushes = ConcurrentHashMap<Long, (List<Pair<String, Map<String, Any?>>>) -> Unit>()
        @Volatile var alive = true

        init {
            thread(isDaemon = true, name = "aavam-recv") {
                try {
                    val input = ObjectInputStream(BufferedInputStream(socket.getInputStream()))
                    while (true) {
                        @Suppress("UNCHECKED_CAST")
                        val m = input.readObject() as Map<String, Any?>
                        val push = m["push"] as Long?
                        if (push != null) {
                            @Suppress("UNCHECKED_CAST")
                            val docs = (m["docs"] as List<List<Any?>>).map { it[0] as String to it[1] as Map<String, Any?> }
                            pushes[push]?.invoke(docs)
                        } else replies.remove(m["id"] as Long)?.invoke(m)
                    }
                } catch (_: Exception) {
                } finally {
                    alive = false
                    val lost = mapOf("err" to "unavailable", "msg" to "The back end at $addr can't be reached.")
                    replies.values.forEach { it(lost) }
                    replies.clear()
                }
            }
        }

        fun send(m: Map<String, Any?>) = synchronized(out) { out.writeObject(HashMap(m)); out.reset(); out.flush() }
    }

    private fun conn(): Conn = synchronized(this) {
        val addr = address ?: System.getProperty("aavam.server") ?: "${InetAddress.getLoopbackAddress().hostAddress}:8787"
        conn?.takeIf { it.alive && it.addr == addr } ?: Conn(addr).also { conn = it }
    }

    /** Runs [r] on the Android main thread, where Firebase delivers callbacks. */
    fun onMain(r: () -> Unit) {
        Handler(Looper.getMainLooper()).post(r)
    }

    /**
     * Sends [op] with [args] (plain java values only); the task gets [convert] of the server's reply, or [fail] of its
     * error code and message.
     */
    fun <T> request(op: String, args: Map<String, Any?>, fail: (String, String) -> Exception, convert: (Any?) -> T): Task<T> {
        val tcs = TaskCompletionSource<T>()
        val msg = HashMap(args).apply { put("op", op); put("uid", uid) }
        sender.execute {
            try {
                val c = conn()
                val id = ids.incrementAndGet()
                c.replies[id] = { r ->
                    if (r["err"] != null) tcs.trySetException(fail(r["err"] as String, r["msg"] as String))
                    else try { tcs.trySetResult(convert(r["ok"])) } catch (e: Exception) { tcs.trySetException(e) }
                }
                c.send(msg.apply { put("id", id) })
            } catch (e: Exception) {
                tcs.trySetException(fail("unavailable", "The back end can't be reached: $e"))
            }
        }
        return tcs.task
    }

    /** Watches a query spec: [onDocs] (on the receiving thread) gets (id, data) rows now and after every change. */
    fun listen(spec: Map<String, Any?>, onDocs: (List<Pair<String, Map<String, Any?>>>) -> Unit, onError: (Exception) -> Unit): () -> Unit {
        val wid = ids.incrementAndGet()
        var c: Conn? = null
        sender.execute {
            try {
                c = conn().also { it.pushes[wid] = onDocs }
                c!!.send(mapOf("op" to "listen", "id" to ids.incrementAndGet(), "wid" to wid, "spec" to spec, "uid" to uid))
            } catch (e: Exception) {
                onError(e)
            }
        }
        return {
            sender.execute {
                c?.pushes?.remove(wid)
                runCatching { c?.send(mapOf("op" to "unlisten", "id" to ids.incrementAndGet(), "wid" to wid)) }
            }
        }
    }
}
