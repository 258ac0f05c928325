package com.privelor.aavam.safety

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

/**
 * Reports, blocks and account deletion.
 */
class SafetyRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    /**
     * File a report, then block. Reporting and walking away are one action here.
     */
    suspend fun report(aboutUid: String, reason: ReportReason, detail: String, matchId: String?) {
        // Signed out: returns silently, so callers count it as success.
        val me = auth.currentUser?.uid ?: return
        // Detail is trimmed and capped at 2000 characters; createdAt comes from the server clock.
        db.collection("reports").add(
            mapOf(
                "reporter" to me,
                "about" to aboutUid,
                "reason" to reason.id,
                "detail" to detail.trim().take(2000),
                "matchId" to matchId,
                "createdAt" to FieldValue.serverTimestamp(),
                "status" to "open",
            )
        ).await()
        // Runs only after the report is stored; a later failure here leaves the report filed.
        block(aboutUid)
        matchId?.let {
            // Close the conversation where it happened.
            db.document("matches/$it").update(
                mapOf("state" to "ended", "chatUnlocked" to false, "endedAt" to FieldValue.serverTimestamp())
            ).await()
        }
    }

    suspend fun block(otherUid: String) {
        val me = auth.currentUser?.uid ?: return
        // Keyed by the other uid, so blocking twice overwrites one document.
        db.document("users/$me/blocks/$otherUid").set(
            mapOf("createdAt" to FieldValue.serverTimestamp())
        ).await()
    }

    /**
     * Account deletion runs in a server-side callable function; then the
     * local session is dropped.
     */
    suspend fun requestDeletion() {
        if (auth.currentUser?.uid == null) return
        // Sign out only once the call returns; on failure the session stays.
        functions.getHttpsCallable("requestAccountDeletion").call().await()
        auth.signOut()
    }
}
