package com.privelor.aavam.companion

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class IcebreakerRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val uid: String? get() = auth.currentUser?.uid

    /**
     * Stream of the icebreaker state for a match. Emits the question from
     * [matches/{matchId}] and, once it exists, the revealed answers and
     * insight from [matches/{matchId}/icebreaker/revealed].
     */
    fun observe(matchId: String): Flow<IcebreakerState> = callbackFlow {
        // When signed out, emit one empty state and stay open without listeners until cancelled.
        val me = uid ?: run {
            trySend(IcebreakerState()); awaitClose {}; return@callbackFlow
        }
        var question = ""
        var answered = false
        var revealed = false
        var mine = ""
        var theirs = ""
        var insight = ""

        fun push() {
            trySend(
                IcebreakerState(
                    question = question,
                    answered = answered,
                    revealed = revealed,
                    mine = mine,
                    theirs = theirs,
                    insight = insight,
                )
            )
        }

        val matchReg = db.document("matches/$matchId").addSnapshotListener { snap, err ->
            if (err != null || snap == null) return@addSnapshotListener
            question = snap.getString("icebreakerQuestion") ?: ""
            push()
        }
        // My own answer document marks the gate answered while the other's is still missing.
        val mineReg = db.document("matches/$matchId/icebreaker/$me").addSnapshotListener { snap, err ->
            if (err != null || snap == null || !snap.exists()) return@addSnapshotListener
            answered = true
            push()
        }
        val revealReg = db.document("matches/$matchId/icebreaker/revealed")
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) return@addSnapshotListener
                // Until the revealed document exists, revealed stays false. Once set, it is never
                // reset, even if the document later disappears.
                if (!snap.exists()) return@addSnapshotListener
                @Suppress("UNCHECKED_CAST")
                val answers = (snap.get("answers") as? Map<String, String>).orEmpty()
                // The other answer comes from the first key that is not mine. With more than two
                // entries, which one is used depends on map order.
                val other = answers.keys.firstOrNull { it != me }
                // Keep the match's question if the revealed document has none.
                question = snap.getString("question") ?: question
                mine = answers[me] ?: ""
                theirs = other?.let { answers[it] } ?: ""
                insight = snap.getString("insight") ?: ""
                revealed = true
                answered = true
                push()
            }
        // Emit the current values at once instead of waiting for the first snapshot.
        push()

        awaitClose {
            matchReg.remove()
            mineReg.remove()
            revealReg.remove()
        }
    }

    suspend fun submit(matchId: String, answer: String) {
        val me = uid ?: return // not signed in: nothing to write
        // Overwrites this user's own answer document. A second submit replaces the first.
        db.document("matches/$matchId/icebreaker/$me").set(
            mapOf(
                "answer" to answer.trim().take(2000),
                "answeredAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }
}
