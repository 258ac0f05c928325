// The back-end replacement (stands in for Firebase's servers: Firestore, Cloud Functions, Storage and the SMS side of
// phone Auth). Listens on loopback only; the client stand-ins in stubs/com/google/firebase talk to it through
// BackendClient. Wire: Java serialization of plain java.* maps, one request map in, one reply map out, plus listener pushes.
// Run standalone: main() below (port from the first argument or -Daavam.port, default 8787).
package com.privelor.aavam.server

import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class BackendServer(private val requestedPort: Int = 0) {
    val store = Store()
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var socket: ServerSocket
    private lateinit var http: HttpServer
    lateinit var callables: Callables
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "aavam-call").apply { isDaemon = true } }

    private class Sent(val phone: String, val code: String)
    private val sent = ConcurrentHashMap<String, Sent>()
    private val lastCodes = ConcurrentHashMap<String, String>()
    private val uids = ConcurrentHashMap<String, String>()

    private class StoredFile(val bytes: ByteArray, val contentType: String?)
    private val files = ConcurrentHashMap<String, StoredFile>()

    /** The bound port of the back end (after start()). */
    val port: Int get() = socket.localPort
    /** "host:port" to give a phone: BackendClient.address or -Daavam.server. */
    val address: String get() = "${loopback.hostAddress}:$port"

    fun start(): BackendServer {
        callables = Callables(this)
        socket = ServerSocket(requestedPort, 50, loopback)
        http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        http.createContext("/files/") { ex ->
            val f = files[URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/files/"), "UTF-8")]
            if (f == null) ex.sendResponseHeaders(404, -1) else {
                f.contentType?.let { ex.responseHeaders.add("Content-Type", it) }
                ex.sendResponseHeaders(200, f.bytes.size.toLong())
                ex.responseBody.use { it.write(f.bytes) }
            }
            ex.close()
        }
        http.start()
        thread(isDaemon = true, name = "aavam-server") {
            while (!socket.isClosed) {
                val s = try { socket.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "aavam-conn") { serve(s) }
            }
        }
        return this
    }

    fun stop() {
        socket.close()
        http.stop(0)
    }

    // ── Phone codes: the "SMS" is a printed line ─────────────────────────────────────────────

    /** Makes and prints a six-digit code for [phone]; returns the verification id. */
    fun sendCode(phone: String): String {
        val code = "%06d".format((0..999_999).random())
        val id = store.newId()
        sent[id] = Sent(phone, code)
        lastCodes[phone] = code
        println("SMS to $phone: $code")
        System.out.flush()
        return id
    }

    /** The last code printed for [phone], for tests. */
    fun lastCode(phone: String): String? = lastCodes[phone]

    /** The uid for a verification id and code, or null if the code is wrong. One number is always one uid. */
    fun signIn(verificationId: String, code: String): String? {
        val s = sent[verificationId]?.takeIf { it.code == code } ?: return null
        return uids.getOrPut(s.phone) { store.newId() + store.newId().take(8) }
    }

    // ── Storage ──────────────────────────────────────────────────────────────────────────────

    fun putFile(path: String, bytes: ByteArray, contentType: String?) {
        files[path] = StoredFile(bytes, contentType)
    }

    fun deleteFiles(prefix: String) {
        files.keys.removeIf { it.startsWith(prefix) }
    }

    /** A loopback URL Coil can load, or null when no such file is stored. */
    fun fileUrl(path: String): String? =
        if (files.containsKey(path)) "http://${loopback.hostAddress}:${http.address.port}/files/${URLEncoder.encode(path, "UTF-8")}" else null

    // ── Connections ──────────────────────────────────────────────────────────────────────────

    private fun serve(s: Socket) {
        val watches = HashMap<Long, () -> Unit>()
        try {
            val out = ObjectOutputStream(BufferedOutputStream(s.getOutputStream())).also { it.flush() }
            val input = ObjectInputStream(BufferedInputStream(s.getInputStream()))
            val send = { m: Map<String, Any?> ->
                try { synchronized(out) { out.writeObject(HashMap(m)); out.reset(); out.flush() } } catch (_: Exception) {}
            }
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val req = input.readObject() as Map<String, Any?>
                val id = req["id"]
                val respond = {
                    store.triggersAfter {
                        send(try { mapOf("id" to id, "ok" to handle(req, watches, send)) } catch (e: Exception) { error(id, e) })
                    }
                }
                if (req["op"] == "call") pool.execute(respond) else respond()
            }
        } catch (_: Exception) {
        } finally {
            synchronized(watches) { watches.values.forEach { it() } }
            s.close()
        }
    }

    private fun error(id: Any?, e: Exception): Map<String, Any?> {
        val code = when (e) {
            is CallableError -> e.code
            is NotFound -> "not-found"
            else -> "internal".also { e.printStackTrace() }
        }
        return mapOf("id" to id, "err" to code, "msg" to (e.message ?: e.toString()))
    }

    @Suppress("UNCHECKED_CAST")
    private fun handle(req: Map<String, Any?>, watches: HashMap<Long, () -> Unit>, send: (Map<String, Any?>) -> Unit): Any? {
        val path = req["path"] as? String
        val data = req["data"] as? Map<String, Any?>
        fun rows(r: List<Pair<String, Map<String, Any?>>>) = ArrayList(r.map { arrayListOf(it.first, it.second) })
        return when (req["op"]) {
            "get" -> store.get(path!!)
            "query" -> rows(store.query(req["spec"] as Map<String, Any?>))
            "set" -> store.set(path!!, data!!, req["merge"] == true).let { null }
            "update" -> store.update(path!!, data!!).let { null }
            "delete" -> store.delete(path!!).let { null }
            "listen" -> {
                val wid = req["wid"] as Long
                val stop = store.watch(req["spec"] as Map<String, Any?>) { send(mapOf("push" to wid, "docs" to rows(it))) }
                synchronized(watches) { watches[wid] = stop }
                null
            }
            "unlisten" -> synchronized(watches) { watches.remove(req["wid"] as Long)?.invoke() }.let { null }
            "sendCode" -> sendCode(req["phone"] as String)
            "signIn" -> signIn(req["verificationId"] as String, req["code"] as String)
                ?: throw CallableError("invalid-verification-code", "The SMS code is not valid.")
            "call" -> callables.call(req["name"] as String, req["uid"] as String?, req["data"])
            "putFile" -> putFile(path!!, req["bytes"] as ByteArray, req["contentType"] as String?).let { null }
            "fileUrl" -> fileUrl(path!!) ?: throw CallableError("not-found", "Object does not exist at location.")
            else -> throw CallableError("unimplemented", "Unknown op ${req["op"]}")
        }
    }
}

/** Starts the back end on the port from the first argument or -Daavam.port (default 8787) and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("aavam.port")?.toInt() ?: 8787
    val server = BackendServer(port).start()
    println("Aavam back end listening on ${server.address}")
    Thread.currentThread().join()
}
