package com.privelor.aavam.call

import android.Manifest
import com.privelor.aavam.AppTest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** users/{uid} past consent, status, assessment and profile, in [state]; profiles/{uid} named [name]. */
fun AppTest.seedUser(uid: String, name: String, state: String, extra: Map<String, Any?> = emptyMap()) {
    server.store.set("profiles/$uid", mapOf("displayName" to name, "photos" to emptyList<String>()), merge = true)
    server.store.set("users/$uid", mapOf("consentAcceptedAt" to Date(), "status" to "single", "visible" to true,
        "assessmentComplete" to true, "profileComplete" to true, "state" to state) + extra, merge = true)
}

/** Signs a user in (the seeded doc routes them, at once or on their consent tap), matched with Asha as the triggers leave a pair after the icebreaker (chat unlocked, answers
 *  revealed, calls turned on by both), and opens the chat. Returns (me, Asha, matchId). */
fun AppTest.matchedPair(): Triple<String, String, String> {
    val s = server.store
    val me = signIn().also { app.waitFor("I understand — begin") } // the app has written its users doc
    val other = s.newId()
    val m = s.newId()
    s.set("matches/$m", mapOf("members" to listOf(me, other), "state" to "companion", "createdAt" to Date(),
        "chatUnlocked" to true, "icebreakerQuestion" to "Describe a perfect unplanned Sunday.",
        "companionActivated" to mapOf(me to true, other to true)))
    s.set("matches/$m/icebreaker/revealed", mapOf("answers" to mapOf(me to "A long walk and a bakery", other to "Reading in the park"),
        "question" to "Describe a perfect unplanned Sunday.", "insight" to "Ask each other why."))
    for (u in listOf(me, other)) s.set("matches/$m/settings/$u", mapOf("callsEnabled" to true))
    seedUser(other, "Asha", "companion", mapOf("activeMatchId" to m))
    seedUser(me, "Ravi", "companion", mapOf("activeMatchId" to m))
    app.waitUntil("the match") {
        if (app.shows("I understand — begin")) runCatching { app.click("I understand — begin") }
        app.shows("Continue to chat").takeIf { it }
    }
    app.click("Continue to chat").waitFor("Video")
    return Triple(me, other, m)
}

fun grantMedia() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

/** The other phone's part, written as its CallRepository and WebRTC engine would. */
class OtherPhone(private val t: AppTest, private val uid: String, private val m: String) {
    val token = "other-" + t.server.store.newId()
    private val s get() = t.server.store
    fun sdp(video: Boolean) = "v=0\r\na=aavam-token:$token\r\nm=audio\r\n" + if (video) "m=video\r\n" else ""

    fun ring(me: String, video: Boolean): String = s.newId().also {
        s.set("matches/$m/calls/$it", mapOf("caller" to uid, "callee" to me, "video" to video, "state" to "ringing",
            "offer" to mapOf("type" to "offer", "sdp" to sdp(video)), "createdAt" to Date(), "updatedAt" to Date()))
    }

    fun candidate(callId: String) = s.set("matches/$m/calls/$callId/candidates/${s.newId()}", mapOf("from" to uid,
        "sdpMid" to "0", "sdpMLineIndex" to 0L, "candidate" to "candidate:1 1 udp 2122260223 localhost 9 typ host aavam-token $token"))

    fun answer(callId: String, video: Boolean) = s.update("matches/$m/calls/$callId",
        mapOf("answer" to mapOf("type" to "answer", "sdp" to sdp(video)), "state" to "accepted", "updatedAt" to Date()))

    fun set(callId: String, state: String) = s.update("matches/$m/calls/$callId", mapOf("state" to state, "updatedAt" to Date()))

    /** The call the app placed (or answered), and the token its own candidates carry. */
    fun call(): Pair<String, Map<String, Any?>> = s.list("matches/$m/calls").maxBy { it.second["createdAt"] as Date }
    fun appTokens(callId: String) = s.list("matches/$m/calls/$callId/candidates").map { it.second }
        .filter { it["from"] != uid }.map { (it["candidate"] as String).substringAfter("aavam-token ") }
}

/** The token in a description the app wrote. */
fun tokenOf(desc: Any?) = ((desc as Map<*, *>)["sdp"] as String).substringAfter("a=aavam-token:").substringBefore("\r\n")
