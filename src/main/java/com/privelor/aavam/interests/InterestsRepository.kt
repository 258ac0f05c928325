package com.privelor.aavam.interests

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class InterestsRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private fun uid(): String? = auth.currentUser?.uid

    /** Interests you sent (real-time). */
    fun observeSent(onChange: (List<String>) -> Unit): ListenerRegistration? {
        val me = uid() ?: return null
        // A listener error delivers an empty list rather than keeping the previous one.
        return db.collection("interests")
            .whereEqualTo("from", me)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.mapNotNull { it.getString("to") } ?: emptyList())
            }
    }

    /** Interests you received (real-time). */
    fun observeReceived(onChange: (List<String>) -> Unit): ListenerRegistration? {
        val me = uid() ?: return null
        return db.collection("interests")
            .whereEqualTo("to", me)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.mapNotNull { it.getString("from") } ?: emptyList())
            }
    }

    /** Hydrate profile + score for a list of uids (fail-soft: failed or missing profiles are skipped). */
    suspend fun hydrate(uids: List<String>): List<InterestEntry> {
        val me = uid() ?: return emptyList()
        // Profiles are fetched one at a time, and the output keeps the input order minus skipped
        // uids.
        return uids.mapNotNull { other ->
            runCatching {
                val p = db.document("profiles/$other").get().await()
                // Returning null here drops this uid through mapNotNull; a missing score doc
                // instead gives display 0.
                if (!p.exists()) return@runCatching null
                // Sorting makes the pair id the same from either side, so for me "b" and other "a"
                // both users read "scores/a_b".
                val pairId = listOf(me, other).sorted().joinToString("_")
                val s = db.document("scores/$pairId").get().await()
                @Suppress("UNCHECKED_CAST")
                val photos = (p.get("photos") as? List<String>) ?: emptyList()
                InterestEntry(
                    uid = other,
                    displayName = p.getString("displayName") ?: "",
                    age = (p.getLong("age") ?: 0).toInt(),
                    photoUrl = photos.firstOrNull(),
                    display = (s.getLong("display") ?: 0).toInt()
                )
            }.getOrNull()
        }
    }

    /**
     * Withdraw an interest you sent. withTimeoutOrNull so a hung call
     * can't block the caller.
     */
    suspend fun withdraw(otherUid: String) {
        val me = uid() ?: return
        // On timeout this returns silently, so the caller cannot tell whether the delete happened.
        withTimeoutOrNull(ACK_TIMEOUT_MS) {
            db.document("interests/${me}_$otherUid").delete().await()
        }
    }

    /**
     * Accept a received interest by writing the interests doc, with timeout.
     * On PERMISSION_DENIED the doc is read back; if it already exists the
     * accept counts as done, otherwise the original error is rethrown.
     */
    suspend fun accept(otherUid: String) {
        val me = uid() ?: return
        val ref = db.document("interests/${me}_$otherUid")
        try {
            // A timeout yields null instead of throwing, so a slow write returns normally with no
            // error to the caller.
            withTimeoutOrNull(ACK_TIMEOUT_MS) {
                ref.set(mapOf("from" to me, "to" to otherUid, "createdAt" to FieldValue.serverTimestamp())).await()
            }
        } catch (e: FirebaseFirestoreException) {
            if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                // Replay: only idempotent-success if the doc really exists.
                val existing = runCatching { withTimeoutOrNull(ACK_TIMEOUT_MS) { ref.get().await() } }.getOrNull()
                // A null read (timeout or failure) also rethrows, so only a confirmed existing doc
                // counts as accepted.
                if (existing?.exists() != true) throw e
            } else throw e
        }
    }

    private companion object {
        const val ACK_TIMEOUT_MS = 6000L
    }
}
