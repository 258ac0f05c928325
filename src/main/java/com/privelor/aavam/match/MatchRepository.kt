/*
 * Reads the signed-in user's match data from Firestore, shapes it into feed candidates and full
 * profiles, and writes likes. feed() queries the scores collection for pairs that include the
 * user, then loads the other member's profile for each pair. profile() loads the pair's score,
 * both profiles and the two directed interest documents. Both turn the stored pillar map into
 * Pillars through pillarsOf, with missing numbers defaulting to zero. Each public call returns
 * empty, null or nothing when no user is signed in.
 */
package com.privelor.aavam.match

import com.privelor.aavam.profile.HobbyVocabulary
import com.privelor.aavam.profile.IndianRegions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/** Display label for a hobby id, from the shared hobby vocabulary. */
fun String.hobbyLabel(): String = HobbyVocabulary.label(this)

private const val SAMPLE_WHEN_EMPTY = false

class MatchRepository {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    // Top 30 ungated score pairs I'm a member of, highest display score first; each is
    // resolved to the other member's profile, and pairs whose profile is gone are skipped.
    suspend fun feed(): List<MatchCandidate> {
        val uid = auth.currentUser?.uid ?: return emptyList()
        val scores = db.collection("scores")
            .whereArrayContains("members", uid)
            .whereEqualTo("gated", false)
            .orderBy("display", Query.Direction.DESCENDING)
            .limit(30).get().await()
        if (scores.isEmpty) return emptyList()

        // Each profile read is awaited in turn, so a full feed makes up to 30 sequential reads
        // after the query.
        return scores.documents.mapNotNull { s ->
            @Suppress("UNCHECKED_CAST")
            val other = (s.get("members") as? List<String>)?.firstOrNull { it != uid }
                ?: return@mapNotNull null
            val their = db.document("profiles/$other").get().await()
            if (!their.exists()) return@mapNotNull null
            @Suppress("UNCHECKED_CAST")
            val photos = their.get("photos") as? List<String> ?: emptyList()
            @Suppress("UNCHECKED_CAST")
            val p = s.get("pillars") as? Map<String, Any?>
            // Missing name, age or display fall back to "" and 0 rather than dropping the
            // candidate.
            MatchCandidate(
                uid = other,
                displayName = their.getString("displayName") ?: "",
                age = (their.getLong("age") ?: 0).toInt(),
                photoUrl = photos.firstOrNull(),
                display = (s.getLong("display") ?: 0).toInt(),
                tier = Tier.from(s.getString("tier")),
                pillars = pillarsOf(p),
                insight = s.getString("insight")
            )
        }
    }

    /**
     * Returns null when signed out or when the viewed profile is gone. A missing score document
     * still yields a profile, with display and pillars at 0.
     */
    suspend fun profile(otherUid: String): MatchProfile? {
        val uid = auth.currentUser?.uid ?: return null
        // The score key is the two uids sorted and joined, so both members resolve to the same
        // document: "b7" and "a3" give "a3_b7".
        val pairId = listOf(uid, otherUid).sorted().joinToString("_")
        val score = db.document("scores/$pairId").get().await()
        val their = db.document("profiles/$otherUid").get().await()
        val mine = db.document("profiles/$uid").get().await()
        if (!their.exists()) return null

        @Suppress("UNCHECKED_CAST")
        val theirHobbies = their.get("hobbies") as? List<String> ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        val myHobbies = (mine.get("hobbies") as? List<String>)?.toSet().orEmpty()
        @Suppress("UNCHECKED_CAST")
        val photos = their.get("photos") as? List<String> ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        val p = score.get("pillars") as? Map<String, Any?>
        // partition keeps their original order in both lists; shared holds hobbies present in
        // mine, and others holds the rest.
        val (shared, others) = theirHobbies.partition { it in myHobbies }
        // My like lives at interests/{me}_{them}; theirs is read best-effort and treated as absent on failure.
        val interestDoc = db.document("interests/${uid}_$otherUid").get().await()
        val theirInterest = runCatching {
            db.document("interests/${otherUid}_$uid").get().await()
        }.getOrNull()

        @Suppress("UNCHECKED_CAST")
        val theirAttrs = their.get("attributes") as? Map<String, Any?>

        return MatchProfile(
            uid = otherUid,
            displayName = their.getString("displayName") ?: "",
            age = (their.getLong("age") ?: 0).toInt(),
            photos = photos,
            bio = their.getString("bio") ?: "",
            display = (score.getLong("display") ?: 0).toInt(),
            tier = Tier.from(score.getString("tier")),
            pillars = pillarsOf(p),
            sharedHobbies = shared,
            otherHobbies = others,
            insight = score.getString("insight"),
            interestSent = interestDoc.exists(),
            theyAreInterested = theirInterest?.exists() == true,
            location = locationLabel(theirAttrs?.get("district") as? String,
                                     theirAttrs?.get("state") as? String)
        )
    }

    /**
     * A null or absent map gives all three pillars as 0.
     */
    private fun pillarsOf(p: Map<*, *>?) = Pillars(
        bigFive = pillarValue(p, "bigFive"),
        attachment = pillarValue(p, "attachment"),
        gottman = pillarValue(p, "gottman")
    )

    /**
     * Accepts any Number, so Firestore's Long or Double both convert; non-numbers become 0.
     */
    private fun pillarValue(p: Map<*, *>?, key: String): Int =
        (p?.get(key) as? Number)?.toInt() ?: 0

    // "District, State" — ids are resolved to labels via IndianRegions; unknown ids are shown
    // as-is, and a blank result becomes null.
    private fun locationLabel(districtId: String?, stateId: String?): String? {
        // A district id missing from allDistricts is shown raw, e.g. id "x1" with state label
        // "Kerala" gives "x1, Kerala".
        val d = districtId?.let { id -> IndianRegions.allDistricts.firstOrNull { it.id == id }?.label ?: id }
        val s = stateId?.let { id -> IndianRegions.states.firstOrNull { it.id == id }?.label ?: id }
        // With both ids null the joined string is empty, so the result is null.
        return listOfNotNull(d, s).joinToString(", ").ifBlank { null }
    }

    // A permission-denied write counts as success when my like document already exists
    // (a re-tap); any other failure is rethrown.
    suspend fun sendInterest(otherUid: String) {
        val uid = auth.currentUser?.uid ?: return
        val ref = db.document("interests/${uid}_$otherUid")
        try {
            // set overwrites the whole document, and createdAt takes the server's time at write.
            ref.set(mapOf("from" to uid, "to" to otherUid, "createdAt" to FieldValue.serverTimestamp())).await()
        } catch (e: FirebaseFirestoreException) {
            if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
            // A failed read here counts as "not there", so the original permission error is
            // rethrown.
            val exists = runCatching { ref.get().await().exists() }.getOrDefault(false)
            if (!exists) throw e
        }
    }
}
