/*
 * Merges three Firestore docs of a match's pairRound collection into one PairRoundState stream and
 * writes the signed-in user's answers. Each listener copies one shared state variable and emits it
 * whole, so every emission holds the latest data from all three docs.
 */
package com.privelor.aavam.companion

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Reads the shared `pairRound` docs of a match and submits my answers.
 */
class PairRoundRepository {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Read on every access, so it is null whenever no user is signed in at that moment.
     */
    private val uid: String? get() = auth.currentUser?.uid

    /**
     * Emits the combined questions and reveal state whenever either doc changes.
     */
    fun observe(matchId: String): Flow<PairRoundState> = callbackFlow {
        var state = PairRoundState()
        fun push() = trySend(state)

        val questionsReg = db.document("matches/$matchId/pairRound/questions")
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null || !snap.exists()) return@addSnapshotListener
                @Suppress("UNCHECKED_CAST")
                val list = snap.get("list") as? List<Map<String, Any?>> ?: emptyList()
                // Entries lacking a string id or text are dropped: three maps where one has no
                // text yield two questions.
                state = state.copy(questions = list.mapNotNull { d ->
                    val id = d["id"] as? String ?: return@mapNotNull null
                    PairQuestion(id, d["text"] as? String ?: return@mapNotNull null)
                })
                push()
            }

        // My own answers document marks the round answered while the other's is still missing.
        val mineReg = uid?.let { me ->
            db.document("matches/$matchId/pairRound/$me").addSnapshotListener { snap, err ->
                if (err != null || snap == null || !snap.exists()) return@addSnapshotListener
                // Only existence is checked, and missing docs are skipped, so answered and
                // revealed never turn false again within one collection.
                state = state.copy(answered = true)
                push()
            }
        }

        val revealReg = db.document("matches/$matchId/pairRound/revealed")
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null || !snap.exists()) return@addSnapshotListener
                val me = uid
                @Suppress("UNCHECKED_CAST")
                val intros = snap.get("intros") as? Map<String, String> ?: emptyMap()
                // A missing intro for my uid, or no signed-in user, gives an empty string.
                state = state.copy(
                    revealed = true,
                    myIntro = if (me != null) intros[me].orEmpty() else ""
                )
                push()
            }

        // Emits the default state at once, before any snapshot arrives.
        push()
        awaitClose { questionsReg.remove(); mineReg?.remove(); revealReg.remove() }
    }

    suspend fun submit(matchId: String, answers: List<String>) {
        // Without a signed-in user nothing is written.
        val me = uid ?: return
        // Set replaces the whole doc; each answer is trimmed, then cut to 500 characters.
        db.document("matches/$matchId/pairRound/$me").set(
            mapOf(
                "answers" to answers.map { it.trim().take(500) },
                "answeredAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }
}
