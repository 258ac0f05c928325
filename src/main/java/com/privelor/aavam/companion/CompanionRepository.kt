/*
 * Wraps Firebase Auth, Firestore and a regional Cloud Functions client for the companion screen.
 * activeMatch streams a MatchSummary built from a live snapshot listener on the matches
 * collection, but leaves otherName and otherPhoto blank. profileBits fills those in with a
 * separate one-shot read of the other member's profile. disconnect and endCooldown both need a
 * signed-in user and return without doing anything otherwise.
 */
package com.privelor.aavam.companion

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

// Reads/writes for the companion flow. The active match is found by querying
// matches where the current user is a member, then reading that match's
// `state`.
class CompanionRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    /**
     * Read on every access, so a sign-in or sign-out after construction is seen by later calls.
     */
    private val uid get() = auth.currentUser?.uid

    // Latest non-ended match the current user belongs to, or null.
    fun activeMatch(): Flow<MatchSummary?> = callbackFlow {
        // With no signed-in user the flow emits a single null and stays open until the collector
        // cancels, without querying.
        val myUid = uid ?: run { trySend(null); awaitClose {}; return@callbackFlow }
        val reg = db.collection("matches")
            .whereArrayContains("members", myUid)
            .addSnapshotListener { snap, error ->
                if (error != null || snap == null) return@addSnapshotListener
                // Filter away only ENDED matches, client-side; the newest by
                // createdAt wins.
                val doc = snap.documents
                    .filter { MatchState.from(it.getString("state")) != MatchState.ENDED }
                    .maxByOrNull { it.getTimestamp("createdAt")?.toDate()?.time ?: 0L }
                    ?: run { trySend(null); return@addSnapshotListener }
                val members = doc.get("members") as? List<String> ?: emptyList()
                // A match whose members list holds only the current user is treated as no active
                // match.
                val otherUid = members.firstOrNull { it != myUid } ?: run { trySend(null); return@addSnapshotListener }
                val companionMap = doc.get("companionActivated") as? Map<String, Any?> ?: emptyMap()
                trySend(
                    MatchSummary(
                        matchId = doc.id,
                        otherUid = otherUid,
                        otherName = "",
                        otherPhoto = null,
                        state = MatchState.from(doc.getString("state")),
                        chatUnlocked = doc.getBoolean("chatUnlocked") ?: false,
                        iActivated = companionMap[myUid] == true,
                        theyActivated = companionMap[otherUid] == true,
                    )
                )
            }
        // Removing the listener here stops Firestore updates once the collector is cancelled.
        awaitClose { reg.remove() }
    }

    suspend fun profileBits(otherUid: String): Pair<String, String?> {
        val doc = db.document("profiles/$otherUid").get().await()
        val photos = doc.get("photos") as? List<String> ?: emptyList()
        // A missing name becomes an empty string, and the photo is the first entry of photos, or
        // null if there is none.
        return Pair(doc.getString("displayName") ?: "", photos.firstOrNull())
    }

    // Ends the match directly in Firestore, recording who disconnected.
    suspend fun disconnect(matchId: String) {
        val myUid = uid ?: return
        db.document("matches/$matchId").update(
            mapOf(
                "state" to MatchState.ENDED.id,
                "disconnectedBy" to myUid,
                "chatUnlocked" to false,
                "endedAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    suspend fun endCooldown() {
        // Skips the callable when signed out; its result is ignored, and a failed call throws from
        // await.
        uid ?: return
        functions.getHttpsCallable("endCooldown").call().await()
    }
}
