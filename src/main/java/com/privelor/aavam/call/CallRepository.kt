/*
 * Runs call signaling through Firestore: the caller writes a call document holding an SDP offer,
 * the callee watches for RINGING documents addressed to it and writes an answer, and either side
 * marks the call ended. ICE candidates travel through a `candidates` subcollection, and each side
 * filters out its own. ICE server settings come from a callable Cloud Function, with a single
 * public STUN server used whenever that fails. Observers are callbackFlows whose Firestore
 * listeners are removed when collection is cancelled. Most writes quietly do nothing when nobody
 * is signed in, and several discard write failures.
 */
package com.privelor.aavam.call

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Firestore + Cloud Functions access for the call session. Path is
 * `matches/{matchId}/calls/{callId}` + `candidates` subcollection.
 */
class CallRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Callables are looked up in this region, so `turnCredentials` is invoked there.
     */
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    /**
     * This is read again on every access, so it follows sign-in changes; when it is null, most
     * methods below return early.
     */
    val uid: String? get() = auth.currentUser?.uid
    private fun calls(matchId: String) = db.collection("matches/$matchId/calls")

    /**
     * `username` and `credential` stay null for plain STUN entries such as the fallback.
     */
    data class IceServer(val urls: List<String>, val username: String? = null, val credential: String? = null)

    private companion object {
        val FALLBACK_STUN = IceServer(listOf("stun:stun.cloudflare.com:3478"))
    }

    // ── ICE servers via Cloud Function (public-STUN fallback) ──────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    suspend fun iceServers(): List<IceServer> = try {
        // Any failure ends in the catch and yields the fallback: a network or function error, or a
        // non-map element in the list, whose cast below throws.
        val result = functions.getHttpsCallable("turnCredentials").call().await()
        val raw = ((result.data as? Map<*, *>)?.get("iceServers") as? List<*>)
            ?: return listOf(FALLBACK_STUN)
        raw.mapNotNull { item ->
            val m = item as Map<*, *>
            // `urls` may be a single string or a list, so `{"urls":"turn:a"}` becomes
            // `["turn:a"]`; an entry with any other `urls` type is dropped rather than failing the
            // whole result.
            val urls = when (val u = m["urls"]) {
                is String -> listOf(u)
                is List<*> -> u.filterIsInstance<String>()
                else -> return@mapNotNull null
            }
            IceServer(urls, username = m["username"] as? String, credential = m["credential"] as? String)
        }.ifEmpty { listOf(FALLBACK_STUN) }
    } catch (e: Exception) {
        listOf(FALLBACK_STUN)
    }

    // ── Signaling doc ──────────────────────────────────────────────────────────────────────────

    suspend fun create(matchId: String, calleeUid: String, video: Boolean, offerSdp: String): String {
        val me = uid ?: throw IllegalStateException("not signed in")
        val ref = calls(matchId).document()
        ref.set(
            mapOf(
                "caller" to me,
                "callee" to calleeUid,
                "video" to video,
                "state" to CallState.RINGING.id,
                "offer" to mapOf("type" to "offer", "sdp" to offerSdp),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
        return ref.id
    }

    /**
     * Writes the answer SDP and moves the state to ACCEPTED in one update, so observers never see
     * ACCEPTED without an answer.
     */
    suspend fun accept(matchId: String, callId: String, answerSdp: String) {
        calls(matchId).document(callId).update(
            mapOf(
                "answer" to mapOf("type" to "answer", "sdp" to answerSdp),
                "state" to CallState.ACCEPTED.id,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
    }

    suspend fun decline(matchId: String, callId: String) {
        calls(matchId).document(callId).update(
            mapOf("state" to CallState.DECLINED.id, "updatedAt" to FieldValue.serverTimestamp()),
        ).await()
    }

    suspend fun end(matchId: String, callId: String) {
        val me = uid ?: return
        // Best effort: a failed update is swallowed, so ending a call never throws to the caller.
        runCatching {
            calls(matchId).document(callId).update(
                mapOf(
                    "state" to CallState.ENDED.id,
                    "endedAt" to FieldValue.serverTimestamp(),
                    "endedBy" to me,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
        }
    }

    /** Fire-and-forget end, without awaiting the write. */
    fun endDetached(matchId: String, callId: String) {
        // The write is started but not awaited, so this can be called from code that cannot
        // suspend.
        val me = uid ?: return
        calls(matchId).document(callId).update(
            mapOf(
                "state" to CallState.ENDED.id,
                "endedAt" to FieldValue.serverTimestamp(),
                "endedBy" to me,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        )
    }

    fun observe(matchId: String, callId: String): Flow<CallDoc?> = callbackFlow {
        val reg = calls(matchId).document(callId).addSnapshotListener { snap, err ->
            if (err != null) {
                // Listener errors reach collectors as null, the same value a consumer gets when
                // nothing is there.
                trySend(null)
                return@addSnapshotListener
            }
            // A missing document still goes through `toCallDoc` and comes out with empty ids and
            // the state parsed from null.
            trySend(snap?.let { toCallDoc(it) })
        }
        awaitClose { reg.remove() }
    }

    /** Watch for the newest RINGING call targeted at the current user. */
    fun observeIncoming(matchId: String): Flow<CallDoc?> = callbackFlow {
        // When signed out, the flow emits one null and then stays open until cancelled instead of
        // completing.
        val me = uid
        if (me == null) {
            trySend(null)
            awaitClose()
            return@callbackFlow
        }
        val query = calls(matchId)
            .whereEqualTo("callee", me)
            .whereEqualTo("state", CallState.RINGING.id)
        val reg = query.addSnapshotListener { snap, err ->
            if (err != null) {
                trySend(null)
                return@addSnapshotListener
            }
            // This picks the newest ringing call; for example, documents created at 1000 and 2000
            // ms give the 2000 one, and an empty result gives null.
            trySend(snap?.documents?.map { toCallDoc(it) }?.maxByOrNull { it.createdAtMillis })
        }
        awaitClose { reg.remove() }
    }

    private fun toCallDoc(snap: DocumentSnapshot): CallDoc {
        @Suppress("UNCHECKED_CAST")
        val offer = snap.get("offer") as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val answer = snap.get("answer") as? Map<String, Any?>
        return CallDoc(
            id = snap.id,
            caller = snap.getString("caller") ?: "",
            callee = snap.getString("callee") ?: "",
            video = snap.getBoolean("video") ?: false,
            state = CallState.from(snap.getString("state")),
            offerSdp = offer?.get("sdp") as? String,
            answerSdp = answer?.get("sdp") as? String,
            createdAtMillis = snap.getTimestamp("createdAt")?.toDate()?.time ?: System.currentTimeMillis(),
        )
    }

    // ── ICE candidates ─────────────────────────────────────────────────────────────────────────

    suspend fun addCandidate(matchId: String, callId: String, candidate: Candidate) {
        val me = uid ?: return
        runCatching {
            // Each candidate is a new auto-id document, tagged with the sender so the receiver can
            // filter it.
            calls(matchId).document(callId).collection("candidates").add(
                mapOf(
                    "from" to me,
                    "sdpMid" to candidate.sdpMid,
                    "sdpMLineIndex" to candidate.sdpMLineIndex,
                    "candidate" to candidate.sdp,
                ),
            ).await()
        }
    }

    fun observeCandidates(matchId: String, callId: String): Flow<Candidate> = callbackFlow {
        val me = uid
        if (me == null) {
            awaitClose()
            return@callbackFlow
        }
        val reg = calls(matchId).document(callId).collection("candidates")
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) return@addSnapshotListener
                // Only ADDED changes are used; the first snapshot reports every existing document
                // as added, so candidates written before subscribing are still delivered.
                for (change in snap.documentChanges) {
                    if (change.type != DocumentChange.Type.ADDED) continue
                    val d = change.document
                    val from = d.getString("from") ?: ""
                    if (from == me) continue // skip our own candidates echoing back
                    trySend(
                        Candidate(
                            from = from,
                            sdpMid = d.getString("sdpMid") ?: "",
                            sdpMLineIndex = d.getLong("sdpMLineIndex")?.toInt() ?: 0,
                            sdp = d.getString("candidate") ?: "",
                        ),
                    )
                }
            }
        awaitClose { reg.remove() }
    }

    // ── Device tokens ──────────────────────────────────────────────────────────────────────────

    suspend fun registerToken(token: String) {
        val me = uid ?: return
        runCatching {
            // The token is the document id, so registering the same token again overwrites it and
            // only refreshes `createdAt`.
            db.document("users/$me/tokens/$token").set(
                mapOf("createdAt" to FieldValue.serverTimestamp(), "platform" to "android"),
            ).await()
        }
    }

    suspend fun unregisterToken(token: String) {
        val me = uid ?: return
        // Deletion failures are discarded, as with registration.
        runCatching { db.document("users/$me/tokens/$token").delete().await() }
    }
}
