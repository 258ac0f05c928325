/*
 * Reads and writes milestone documents in one couple's Firestore subcollection, whose path is
 * built from the coupleId given at construction. stream wraps a live snapshot listener in a Flow
 * that emits the whole sorted list again on every change. add and delete suspend until Firestore
 * finishes the write. Each method works on that same collection.
 */
package com.privelor.aavam.couples

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class MilestonesRepository(private val coupleId: String) {
    private val db = FirebaseFirestore.getInstance()
    private val col get() = db.collection("couples/$coupleId/milestones")

    fun stream(): Flow<List<Milestone>> = callbackFlow {
        // Sorted by the "date" string, so order is textual, and Firestore leaves out documents
        // lacking "date". A listener error ends the flow with that error.
        val reg = col.orderBy("date", Query.Direction.ASCENDING)
            .addSnapshotListener { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                // Documents without a label or date are skipped
                trySend(snap?.documents.orEmpty().mapNotNull { d ->
                    Milestone(
                        id = d.id,
                        label = d.getString("label") ?: return@mapNotNull null,
                        date = d.getString("date") ?: return@mapNotNull null,
                        createdBy = d.getString("createdBy").orEmpty(),
                    )
                })
            }
        // Keeps the flow open until the collector cancels; removing the registration then detaches
        // the listener so no further snapshots arrive.
        awaitClose { reg.remove() }
    }

    suspend fun add(label: String, date: String, myUid: String) {
        // Firestore picks a new random document id; createdAt is filled in by the server and is
        // never read back by stream.
        col.add(
            mapOf(
                "label" to label,
                "date" to date,
                "createdBy" to myUid,
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    suspend fun delete(id: String) {
        col.document(id).delete().await()
    }
}
