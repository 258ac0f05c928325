/*
 * Keeps the signed-in user's facts in Firestore and answers two side questions: the paired
 * companion's name, fetched through a callable function, and whether a one-time chooser was
 * answered, stored as a flag on the user document. Every call resolves the user afresh through uid
 * and col, so after sign-out the writes become no-ops. stream() pushes live, ordered snapshots,
 * and add, update and delete write to the same collection that it watches.
 */
package com.privelor.aavam.facts

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

// Reads and writes the signed-in user's facts in Firestore at
// users/{uid}/facts.
class FactsRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    /**
     * Read on each access rather than cached, so it follows sign-in and sign-out.
     */
    private val uid: String? get() = auth.currentUser?.uid
    private val col: CollectionReference? get() = uid?.let { db.collection("users/$it/facts") }

    // The user's paired companion's display name, from the
    // myCompanionPartner callable. null when the result has no name or the
    // name is blank.
    suspend fun partnerName(): String? {
        val result = functions.getHttpsCallable("myCompanionPartner")
            .call()
            .await()
        val data = result.data as? Map<*, *> ?: return null
        return (data["name"] as? String)?.takeIf { it.isNotBlank() }
    }

    // Whether the first-entry chooser has already been answered; only
    // markChooserAnswered() sets it. Treated as answered when signed out.
    suspend fun chooserAnswered(): Boolean {
        val u = uid ?: return true
        val doc = db.document("users/$u").get().await()
        return doc.getBoolean("factsChooserAnswered") == true
    }

    suspend fun markChooserAnswered() {
        val u = uid ?: return
        // Merge keeps the document's other fields and creates the document if it is absent.
        db.document("users/$u")
            .set(mapOf("factsChooserAnswered" to true), SetOptions.merge())
            .await()
    }

    fun stream(): Flow<List<Fact>> = callbackFlow {
        val c = col
        if (c == null) {
            // When signed out, the flow emits one empty list and stays open until the collector
            // cancels.
            trySend(emptyList())
            awaitClose {}
            return@callbackFlow
        }
        val reg = c.orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                trySend(
                    snap?.documents?.mapNotNull { d ->
                        val text = d.getString("text") ?: return@mapNotNull null
                        Fact(
                            id = d.id,
                            text = text,
                            prompt = d.getString("prompt"),
                            createdAt = d.getTimestamp("createdAt")?.toDate(),
                        )
                    } ?: emptyList()
                )
            }
        // Detaches the Firestore listener when the collector stops.
        awaitClose { reg.remove() }
    }

    suspend fun add(text: String, prompt: String?) {
        // When signed out, nothing is written and no error is raised, and the server fills in
        // createdAt.
        col?.add(mapOf("text" to text, "prompt" to prompt, "createdAt" to FieldValue.serverTimestamp()))?.await()
    }

    suspend fun update(id: String, text: String) {
        // Only text changes, and a Firestore update fails if the document no longer exists.
        col?.document(id)?.update(mapOf("text" to text))?.await()
    }

    suspend fun delete(id: String) {
        col?.document(id)?.delete()?.await()
    }
}
