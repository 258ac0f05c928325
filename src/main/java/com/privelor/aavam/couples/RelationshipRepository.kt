package com.privelor.aavam.couples

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Repository for relationship status and partner pairing. Every mutation goes through a
 * callable Cloud Function, and the couple docs are read via a snapshot listener.
 * Never writes relationship status, couples or pairing codes client-side.
 */
class RelationshipRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Callables are invoked in this region, so a function deployed only in another region is not
     * reached from here.
     */
    private val functions = FirebaseFunctions.getInstance("asia-south1")
    /**
     * Read on every access, so each call sees whoever is signed in at that moment.
     */
    private val uid get() = auth.currentUser?.uid

    /** This user's status from `users/{uid}`; null when signed out or unknown. */
    suspend fun currentStatus(): RelationshipStatus? {
        val u = uid ?: return null
        val snap = db.document("users/$u").get().await()
        return RelationshipStatus.from(snap.getString("status"))
    }

    /** Sets the status via the setRelationshipStatus callable. Returns the server's `visible` flag (false when absent). */
    suspend fun setStatus(status: RelationshipStatus): Boolean {
        val result = functions.getHttpsCallable("setRelationshipStatus")
            .call(mapOf("status" to status.id)).await()
        val data = result.data as? Map<*, *> ?: return false
        return (data["visible"] as? Boolean) ?: false
    }

    data class PairingCode(val code: String, val display: String, val expiresInHours: Double)

    /** Requests a new pairing code; expiry defaults to 24 hours when the server omits it. */
    suspend fun createCode(): PairingCode {
        val result = functions.getHttpsCallable("createPairingCode").call().await()
        @Suppress("UNCHECKED_CAST")
        val data = result.data as Map<String, Any?>
        return PairingCode(
            code = data["code"] as String,
            display = data["display"] as String,
            expiresInHours = (data["expiresInHours"] as? Number)?.toDouble() ?: 24.0,
        )
    }

    /** Redeems [code] and returns the resulting couple id. */
    suspend fun redeemCode(code: String): String {
        val result = functions.getHttpsCallable("redeemPairingCode")
            .call(mapOf("code" to code)).await()
        @Suppress("UNCHECKED_CAST")
        val data = result.data as Map<String, Any?>
        return data["coupleId"] as String
    }

    /** Unlinks this user from their partner. */
    suspend fun unlink() {
        functions.getHttpsCallable("unlinkPartner").call().await()
    }

    /** Live id of the user's active couple (null when signed out or none is active; errors are skipped). */
    fun activeCoupleId(): Flow<String?> = callbackFlow {
        // A callbackFlow must end in awaitClose, so when signed out this emits a single null and
        // then waits until the collector cancels.
        val me = uid ?: run { trySend(null); awaitClose {}; return@callbackFlow }
        val reg = db.collection("couples")
            .whereArrayContains("members", me)
            .addSnapshotListener { snap, error ->
                if (error != null || snap == null) return@addSnapshotListener
                // The first active couple in snapshot order wins, and with no active couple this
                // emits null.
                trySend(snap.documents.firstOrNull { it.getString("status") == "active" }?.id)
            }
        // Removes the listener when collection stops.
        awaitClose { reg.remove() }
    }

    /** This user's couple stage (Linked carries the partner's name, empty when absent). */
    suspend fun myCouple(): CoupleStage {
        val result = functions.getHttpsCallable("myCouple").call().await()
        @Suppress("UNCHECKED_CAST")
        val data = result.data as Map<String, Any?>
        val coupleId = data["coupleId"] as? String
        val partnerUid = data["partnerUid"] as? String
        val partnerName = (data["partnerName"] as? String).orEmpty()
        // A couple id without a partner uid still counts as awaiting a partner.
        return if (coupleId != null && partnerUid != null) {
            CoupleStage.Linked(coupleId, partnerUid, partnerName)
        } else {
            CoupleStage.AwaitingPartner
        }
    }
}
