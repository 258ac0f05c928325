package com.privelor.aavam.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.UUID

/**
 * Chat I/O for the signed-in user. Everything is scoped to a match document.
 */
class ChatRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    val uid: String? get() = auth.currentUser?.uid

    /** Live stream of the last 200 messages. Metadata changes are included, so local-only
     *  writes (pending sends) land immediately and are marked `pending` until the server
     *  confirms them. */
    fun messages(matchId: String): Flow<List<Message>> = callbackFlow {
        val me = uid
        // callbackFlow throws if the block returns without awaitClose, so the signed-out case
        // suspends here after emitting its empty list.
        if (me == null) { trySend(emptyList()); awaitClose {}; return@callbackFlow }
        // limitToLast requires the orderBy on createdAt and keeps the newest 200 while still
        // emitting them oldest first.
        val reg = db.collection("matches/$matchId/messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .limitToLast(200)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                if (snap == null) return@addSnapshotListener
                val list = snap.documents.map { d ->
                    val sender = d.getString("sender") ?: ""
                    val isDeleted = d.getBoolean("deleted") ?: false
                    // A pending write has no server createdAt yet, so it falls back to the current
                    // time until the confirmed snapshot arrives. A deleted message shows empty
                    // text even if the stored field is still present.
                    Message(
                        id = d.id,
                        sender = sender,
                        senderType = SenderType.from(d.getString("senderType")),
                        kind = MessageKind.from(d.getString("kind")),
                        text = if (isDeleted) "" else (d.getString("text") ?: ""),
                        createdAtMillis = (d.getTimestamp("createdAt")?.toDate()?.time)
                            ?: System.currentTimeMillis(),
                        isMine = sender == me,
                        pending = d.metadata.hasPendingWrites(),
                        editedAtMillis = d.getTimestamp("editedAt")?.toDate()?.time,
                        deleted = isDeleted,
                        reactions = readReactions(d.get("reactions")),
                        mediaUrl = d.getString("mediaUrl"),
                        mediaWidth = (d.getLong("mediaWidth") ?: 0).toInt(),
                        mediaHeight = (d.getLong("mediaHeight") ?: 0).toInt(),
                        durationSeconds = (d.getLong("durationSeconds") ?: 0).toInt(),
                    )
                }
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    /** Reads a `{ emoji: [uid, ...] }` map. Tolerant of a missing or malformed field — a
     *  message with no reactions, or a half-written one, just comes out empty rather
     *  than throwing. */
    private fun readReactions(raw: Any?): List<Reaction> {
        // Sorting by emoji keeps the order stable across snapshots, because map order is not
        // guaranteed.
        val map = raw as? Map<*, *> ?: return emptyList()
        return map.mapNotNull { (key, who) ->
            val emoji = key as? String ?: return@mapNotNull null
            val uids = (who as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            // A reactor list emptied by arrayRemove is left behind as an empty array, so it is
            // dropped here rather than shown with no users.
            if (uids.isEmpty()) null else Reaction(emoji = emoji, uids = uids)
        }.sortedBy { it.emoji }
    }

    /** Live read of whether this conversation is unlocked. */
    fun matchState(matchId: String): Flow<Boolean> = callbackFlow {
        val reg = db.document("matches/$matchId").addSnapshotListener { snap, err ->
            if (err != null || snap == null) return@addSnapshotListener
            // A missing chatUnlocked field reads as locked.
            trySend(snap.getBoolean("chatUnlocked") ?: false)
        }
        awaitClose { reg.remove() }
    }

    /** Live read of both sides' opt-in settings for this conversation: the caller sees the
     *  other user's flags as well as their own. */
    fun settings(matchId: String, otherUid: String): Flow<MutualSettings> = callbackFlow {
        val me = uid
        if (me == null) { trySend(MutualSettings()); awaitClose {}; return@callbackFlow }
        val reg = db.collection("matches/$matchId/settings")
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) return@addSnapshotListener
                trySend(
                    MutualSettings(
                        mine = readSettings(snap, me),
                        theirs = readSettings(snap, otherUid),
                    )
                )
            }
        awaitClose { reg.remove() }
    }

    private fun readSettings(snap: QuerySnapshot, id: String): ChatSettings {
        // Settings documents are keyed by uid. When a user has no document, both flags read as
        // false.
        val doc = snap.documents.firstOrNull { it.id == id } ?: return ChatSettings()
        return ChatSettings(
            companionInChat = doc.getBoolean("companionInChat") ?: false,
            callsEnabled = doc.getBoolean("callsEnabled") ?: false,
        )
    }

    /** Stores the current user's companion-in-chat flag for this conversation. */
    suspend fun setCompanionInChat(matchId: String, on: Boolean) {
        val me = uid ?: return
        db.document("matches/$matchId/settings/$me")
            .set(mapOf("companionInChat" to on), SetOptions.merge())
            .await()
    }

    /** Stores the current user's per-match calling opt-in. */
    suspend fun setCallsEnabled(matchId: String, on: Boolean) {
        val me = uid ?: return
        db.document("matches/$matchId/settings/$me")
            .set(mapOf("callsEnabled" to on), SetOptions.merge())
            .await()
    }

    suspend fun send(matchId: String, text: String) {
        val me = uid ?: return
        // Surrounding whitespace is trimmed, and whitespace-only input sends nothing.
        val body = text.trim()
        if (body.isEmpty()) return
        db.collection("matches/$matchId/messages").add(
            mapOf(
                "sender" to me,
                "senderType" to SenderType.USER.id,
                "kind" to MessageKind.TEXT.id,
                "text" to body,
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    /** Uploads [bytes] to Storage under this conversation's path and writes an image message
     *  pointing to it. [onProgress] reports 0f..1f so the caller can show an upload bar. */
    suspend fun sendImage(
        matchId: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        onProgress: (Float) -> Unit = {},
    ) {
        val me = uid ?: return
        val ref = storage.reference.child("chats/$matchId/$me/${UUID.randomUUID()}.jpg")
        val meta = StorageMetadata.Builder().setContentType("image/jpeg").build()
        val task = ref.putBytes(bytes, meta)
            .addOnProgressListener {
                // totalByteCount can be 0 before the size is known; the check avoids dividing by
                // zero.
                if (it.totalByteCount > 0) {
                    onProgress(it.bytesTransferred.toFloat() / it.totalByteCount)
                }
            }
        // The message is written only after the upload finishes and the download URL resolves. If
        // either step fails, await throws and no message is added.
        task.await()
        val url = ref.downloadUrl.await().toString()
        db.collection("matches/$matchId/messages").add(
            mapOf(
                "sender" to me,
                "senderType" to SenderType.USER.id,
                "kind" to MessageKind.IMAGE.id,
                // Plaintext fallback where a media url can't be rendered.
                "text" to "Photo",
                "mediaUrl" to url,
                "mediaWidth" to width,
                "mediaHeight" to height,
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    /** Uploads [bytes] (m4a) to Storage and writes a voice-note message pointing to it.
     *  [onProgress] reports 0f..1f so the caller can show an upload bar. */
    suspend fun sendVoice(
        matchId: String,
        bytes: ByteArray,
        seconds: Int,
        onProgress: (Float) -> Unit = {},
    ) {
        val me = uid ?: return
        val ref = storage.reference.child("chats/$matchId/$me/${UUID.randomUUID()}.m4a")
        val meta = StorageMetadata.Builder().setContentType("audio/mp4").build()
        val task = ref.putBytes(bytes, meta)
            .addOnProgressListener {
                if (it.totalByteCount > 0) {
                    onProgress(it.bytesTransferred.toFloat() / it.totalByteCount)
                }
            }
        task.await()
        val url = ref.downloadUrl.await().toString()
        db.collection("matches/$matchId/messages").add(
            mapOf(
                "sender" to me,
                "senderType" to SenderType.USER.id,
                "kind" to MessageKind.VOICE.id,
                "text" to "Voice note",
                "mediaUrl" to url,
                "durationSeconds" to seconds,
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    /** Replaces a message's text and stamps `editedAt`. Blank text is ignored. */
    suspend fun edit(matchId: String, messageId: String, text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        // update fails if the message document no longer exists, instead of creating it.
        db.document("matches/$matchId/messages/$messageId").update(
            mapOf(
                "text" to body,
                "editedAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    /** Soft-deletes a message: flags it deleted and removes its text and mediaUrl, keeping
     *  the document itself. */
    suspend fun delete(matchId: String, messageId: String) {
        // The document is kept with deleted set to true. The reader in messages blanks the text
        // whenever that flag is set.
        db.document("matches/$matchId/messages/$messageId").update(
            mapOf(
                "deleted" to true,
                "text" to FieldValue.delete(),
                "mediaUrl" to FieldValue.delete(),
            )
        ).await()
    }

    /** Adds or removes the current user's reaction with [emoji] on this message. */
    suspend fun react(matchId: String, messageId: String, emoji: String, on: Boolean) {
        val me = uid ?: return
        // arrayUnion adds the uid at most once, so repeated taps never duplicate it. arrayRemove
        // on an absent uid leaves the list unchanged.
        val op = if (on) FieldValue.arrayUnion(me) else FieldValue.arrayRemove(me)
        // The dotted path updates only this emoji's list inside the reactions map and leaves the
        // other emojis untouched.
        db.document("matches/$matchId/messages/$messageId").update(
            mapOf("reactions.$emoji" to op)
        ).await()
    }

    /** Computes the other user's rough reply window from the conversation history. Needs at
     *  least 8 of their messages and one time bucket holding 40% of them. */
    fun rhythm(messages: List<Message>, ofUid: String): Rhythm {
        // Deleted messages are left out so they neither count toward the minimum of 8 nor toward
        // any bucket.
        val theirs = messages.filter { it.sender == ofUid && !it.deleted }
        if (theirs.size < 8) return Rhythm.unknown
        // Calendar.getInstance uses the device's default time zone, so buckets reflect the
        // viewer's local hours, not the sender's.
        val cal = Calendar.getInstance()
        val count = IntArray(4) // 0 morning, 1 afternoon, 2 evening, 3 night
        for (m in theirs) {
            cal.timeInMillis = m.createdAtMillis
            count[bucketOf(cal.get(Calendar.HOUR_OF_DAY))]++
        }
        val best = count.indices.maxByOrNull { count[it] } ?: return Rhythm.unknown
        // Example: 10 of their messages with 4 in the evening gives 0.4 and passes; 3 of 10 gives
        // 0.3 and returns unknown. On a tie, maxByOrNull keeps the lowest bucket index.
        if (count[best].toFloat() / theirs.size < 0.4f) return Rhythm.unknown
        val label = BUCKET_LABELS[best]
        return Rhythm("Usually replies $label", true)
    }

    /**
     * Hours 22 through 4 wrap into bucket 3. The bucket numbers must stay in step with the order
     * of BUCKET_LABELS.
     */
    private fun bucketOf(hour: Int) = when (hour) {
        in 5..11 -> 0
        in 12..16 -> 1
        in 17..21 -> 2
        else -> 3
    }

    /** All my active (non-ended) matches with the other person's display info. */
    suspend fun conversations(): List<Conversation> {
        val me = uid ?: return emptyList()
        val snap = db.collection("matches")
            .whereArrayContains("members", me)
            .whereNotEqualTo("state", "ended")
            .get().await()
        return snap.documents.mapNotNull { m ->
            val members = m.get("members") as? List<*> ?: return@mapNotNull null
            // A match whose members list holds only the current user has no other person, so it is
            // skipped.
            val other = members.firstOrNull { it != me } as? String ?: return@mapNotNull null
            // This costs two sequential reads for every match, one for the profile and one for the
            // last message.
            val prof = db.document("profiles/$other").get().await()
            // Newest message preview (orderBy + limit 1 keeps it to one read per chat).
            val last = db.collection("matches/${m.id}/messages")
                .orderBy("createdAt", Query.Direction.DESCENDING).limit(1).get().await()
            Conversation(
                matchId = m.id,
                otherUid = other,
                otherName = prof.getString("displayName") ?: "",
                otherPhotoUrl = (prof.get("photos") as? List<*>)?.firstOrNull() as? String,
                lastMessage = last.documents.firstOrNull()?.getString("text"),
                unlocked = m.getBoolean("chatUnlocked") ?: false,
            )
        }
    }

    private companion object {
        val BUCKET_LABELS = arrayOf(
            "in the mornings", "in the afternoons", "in the evenings", "late at night"
        )
    }
}
