// The back-end replacement's callables (its triggers are in Triggers.kt): they stand in for the
// Cloud Functions the app calls in region "asia-south1", doing the work on the server's Store.
package com.privelor.aavam.server

import com.privelor.aavam.assessment.Response
import com.privelor.aavam.assessment.Scoring
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A refusal the client sees as FirebaseFunctionsException with this code and message. */
class CallableError(val code: String, message: String) : Exception(message)

class Callables(val server: BackendServer) {
    private val s get() = server.store
    private val triggers = Triggers(server)
    private val random = SecureRandom()
    private val turnSecret = System.getProperty("aavam.turn.secret") ?: server.store.newId()

    fun call(name: String, uid: String?, data: Any?): Any? {
        // Here the caller is whoever the request's uid field names, and no token is checked.
        // Firebase callables differ: the caller's uid comes from a Firebase ID token that is
        // verified before the function runs.
        val me = uid ?: throw CallableError("unauthenticated", "You're signed out. Sign in and try again.")
        return when (name) {
            "setRelationshipStatus" -> setRelationshipStatus(me, data)
            "submitAssessment" -> submitAssessment(me, data)
            "updateLocation" -> updateLocation(me, data)
            "clearLocation" -> { s.delete("locations/$me"); null }
            "endCooldown" -> { s.update("users/$me", mapOf("state" to "discovery", "cooldownUntil" to null)); null }
            "myCompanionPartner" -> mapOf("name" to partnerOf(me)?.let { triggers.nameOf(it) })
            "companionMessage" -> companionMessage(me, text(data))
            "draftAssist" -> draftAssist(me, data)
            "turnCredentials" -> turnCredentials(me)
            "createPairingCode" -> createPairingCode(me)
            "redeemPairingCode" -> redeemPairingCode(me, data)
            "myCouple" -> myCouple(me)
            "unlinkPartner" -> { activeCouple(me)?.let { (id, _) -> endCouple(id) }; null }
            "sharedCompanionMessage" -> sharedCompanionMessage(me, text(data))
            "requestAccountDeletion" -> requestAccountDeletion(me)
            else -> throw CallableError("not-found", "There is no function named $name.")
        }
    }

    private fun arg(data: Any?, key: String): Any? = (data as? Map<*, *>)?.get(key)

    private fun text(data: Any?): String = (arg(data, "text") as? String)?.trim()?.take(4000)
        ?.takeIf { it.isNotEmpty() } ?: throw CallableError("invalid-argument", "Write something first.")

    private fun setRelationshipStatus(me: String, data: Any?): Any {
        val status = arg(data, "status") as? String
        if (status !in listOf("single", "committed", "married"))
            throw CallableError("invalid-argument", "Choose single, committed or married.")
        val visible = status == "single"
        s.set("users/$me", mapOf("status" to status, "visible" to visible), merge = true)
        return mapOf("visible" to visible)
    }

    private fun submitAssessment(me: String, data: Any?): Any {
        val raw = arg(data, "responses") as? List<*>
            ?: throw CallableError("invalid-argument", "No responses were sent.")
        val responses = raw.mapIndexed { i, r ->
            val metric = arg(r, "metric") as? String
            val weight = arg(r, "weight") as? Number
            if (metric == null || weight == null)
                throw CallableError("invalid-argument", "Response ${i + 1} needs a metric and a weight.")
            Response("r$i", metric, weight.toInt())
        }
        val vector = try {
            Scoring.computeTraitVector(responses)
        } catch (e: IllegalArgumentException) {
            throw CallableError("invalid-argument", e.message ?: "The assessment is incomplete.")
        }
        val bankVersion = (arg(data, "bankVersion") as? Number)?.toInt() ?: 1
        s.set("assessments/$me", vector.toFirestoreMap(bankVersion) +
            mapOf("bankVersion" to bankVersion.toLong(), "submittedAt" to Date()))
        s.set("users/$me", mapOf("assessmentComplete" to true, "state" to "discovery"), merge = true)
        for ((other, _) in s.list("assessments")) if (other != me) triggers.writeScore(me, other)
        return mapOf("ok" to true)
    }

    private fun updateLocation(me: String, data: Any?): Any? {
        val lat = (arg(data, "lat") as? Number)?.toDouble()
        val lng = (arg(data, "lng") as? Number)?.toDouble()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0)
            throw CallableError("invalid-argument", "That location doesn't look right.")
        s.set("locations/$me", mapOf("lat" to lat, "lng" to lng, "updatedAt" to Date()))
        return null
    }

    /** The other member of my live match, else my couple partner. */
    private fun partnerOf(me: String): String? {
        val matchId = s.get("users/$me")?.get("activeMatchId") as? String
        val match = matchId?.let { s.get("matches/$it") }
        if (match != null && match["state"] != "ended") members(match).firstOrNull { it != me }?.let { return it }
        return activeCouple(me)?.second
    }

    private fun companionMessage(me: String, text: String): Any {
        val facts = s.list("users/$me/facts").mapNotNull { it.second["text"] as? String }
        val (reply, action) = StandIn.companionReply(text, facts, partnerOf(me)?.let { triggers.nameOf(it) })
        val now = System.currentTimeMillis()
        s.batch {
            s.set("users/$me/companion/${s.newId()}", mapOf("sender" to "user", "text" to text, "createdAt" to Date(now)))
            s.set("users/$me/companion/${s.newId()}", mapOf("sender" to "companion", "text" to reply,
                "action" to action, "createdAt" to Date(now + 1)))
        }
        return mapOf("text" to reply)
    }

    private fun draftAssist(me: String, data: Any?): Any {
        val matchId = arg(data, "matchId") as? String
        val match = matchId?.let { s.get("matches/$it") }
        if (match == null || me !in members(match))
            throw CallableError("permission-denied", "That conversation isn't yours.")
        return mapOf("text" to StandIn.calmer(text(data)))
    }

    private fun turnCredentials(me: String): Any {
        val urls = System.getProperty("aavam.turn.urls", "turn:127.0.0.1:3478")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // The TURN REST scheme: username "<expiry>:<uid>", credential = base64(HMAC-SHA1(secret, username)).
        val username = "${System.currentTimeMillis() / 1000 + 3600}:$me"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret.toByteArray(), "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return mapOf("iceServers" to listOf(mapOf("urls" to urls, "username" to username, "credential" to credential)))
    }

    private fun createPairingCode(me: String): Any {
        val alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        var code: String
        do code = String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] })
        while (s.get("pairingCodes/$code") != null)
        val hours = 24L
        s.set("pairingCodes/$code", mapOf("owner" to me, "used" to false, "createdAt" to Date(),
            "expiresAt" to Date(System.currentTimeMillis() + hours * 3_600_000)))
        return mapOf("code" to code, "display" to code.take(4) + "-" + code.drop(4), "expiresInHours" to hours.toDouble())
    }

    private fun redeemPairingCode(me: String, data: Any?): Any {
        val code = (arg(data, "code") as? String).orEmpty().uppercase().filter { it.isLetterOrDigit() }
        var coupleId = ""
        s.batch {
            val doc = s.get("pairingCodes/$code")
                ?: throw CallableError("not-found", "That code doesn't exist. Check it with your partner.")
            val owner = doc["owner"] as String
            when {
                owner == me -> throw CallableError("invalid-argument", "That's your own code. Your partner enters it, not you.")
                doc["used"] == true -> throw CallableError("failed-precondition", "That code has already been used. Ask for a new one.")
                (doc["expiresAt"] as Date).before(Date()) ->
                    throw CallableError("deadline-exceeded", "That code has expired. Ask for a new one.")
            }
            coupleId = s.newId()
            s.update("pairingCodes/$code", mapOf("used" to true, "usedBy" to me))
            s.set("couples/$coupleId", mapOf("members" to listOf(owner, me), "status" to "active", "createdAt" to Date()))
        }
        return mapOf("coupleId" to coupleId)
    }

    /** (coupleId, partnerUid) of my active couple. */
    private fun activeCouple(me: String): Pair<String, String?>? = s.list("couples")
        .firstOrNull { (_, d) -> d["status"] == "active" && me in members(d) }
        ?.let { (id, d) -> id to members(d).firstOrNull { it != me } }

    private fun myCouple(me: String): Any {
        val (id, partner) = activeCouple(me) ?: (null to null)
        return mapOf("coupleId" to id, "partnerUid" to partner, "partnerName" to partner?.let { triggers.nameOf(it) })
    }

    private fun endCouple(id: String) = s.update("couples/$id", mapOf("status" to "ended", "endedAt" to Date()))

    private fun sharedCompanionMessage(me: String, text: String): Any {
        val (coupleId, partner) = activeCouple(me)
            ?: throw CallableError("failed-precondition", "You're not linked with a partner right now.")
        // Words meant for one partner only go to the private companion instead of the shared room.
        if (StandIn.isPrivate(text)) {
            companionMessage(me, text)
            return mapOf("diverted" to true)
        }
        val reply = StandIn.agentReply(text, triggers.nameOf(me), partner?.let { triggers.nameOf(it) } ?: "")
        val now = System.currentTimeMillis()
        s.batch {
            s.set("couples/$coupleId/shared/${s.newId()}", mapOf("sender" to "user", "authorUid" to me,
                "text" to text, "createdAt" to Date(now)))
            s.set("couples/$coupleId/shared/${s.newId()}", mapOf("sender" to "agent", "text" to reply,
                "createdAt" to Date(now + 1)))
        }
        return mapOf("diverted" to false)
    }

    private fun requestAccountDeletion(me: String): Any {
        // The caller's own documents go first, so ending their matches below moves only the others to cooldown
        // (and the caller's phone isn't routed anywhere while its deletion is still under way).
        server.deleteFiles("profiles/$me/")
        s.deleteTree("profiles/$me")
        s.deleteTree("users/$me")
        for ((id, d) in s.list("matches")) if (me in members(d)) {
            if (d["state"] != "ended") s.update("matches/$id", mapOf("state" to "ended", "chatUnlocked" to false, "endedAt" to Date()))
            server.deleteFiles("chats/$id/$me/")
        }
        activeCouple(me)?.let { (id, _) -> endCouple(id) }
        for ((id, d) in s.list("interests")) if (d["from"] == me || d["to"] == me) s.delete("interests/$id")
        for ((id, d) in s.list("scores")) if (me in members(d)) s.delete("scores/$id")
        for ((code, d) in s.list("pairingCodes")) if (d["owner"] == me) s.delete("pairingCodes/$code")
        s.delete("assessments/$me")
        s.delete("locations/$me")
        return mapOf("ok" to true)
    }
}

internal fun members(d: Map<String, Any?>): List<String> = (d["members"] as? List<*>).orEmpty().filterIsInstance<String>()
