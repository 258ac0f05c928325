/*
 * Tests voice and video calls between a matched pair: placing, ringing, answering, declining,
 * hanging up, the video controls and the unanswered timeout. It also checks the plain rules of
 * CallState and CallUiState. The app's side is driven through its screens. The test writes the
 * other side's call state, answers and candidates into the match's calls collection, and checks
 * what the app wrote there. Most steps poll the screen or the store until a condition holds, since
 * both sides change state asynchronously.
 */
package com.privelor.aavam.call

import android.Manifest
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.privelor.aavam.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.webrtc.SurfaceViewRenderer

/** Calls between the matched pair: the app is one phone, the test plays the other through the server. */
class CallTest : AppTest() {
    /**
     * Gives null while the text is shown, so the wait ends only once it has left the screen.
     */
    private fun gone(text: String) = app.waitUntil("\"$text\" to go") { if (app.shows(text)) null else true }
    // By its description: the pair-round invite under the overlay says "Answer them…".
    private fun answer() = app.apply { rule.onNode(hasContentDescription("Answer")).performClick(); settle() }
    /**
     * Null when the call doc does not exist.
     */
    private fun state(m: String, id: String) = server.store.get("matches/$m/calls/$id")?.get("state")

    /**
     * Walks the whole window view tree depth-first from the decor view and collects the WebRTC
     * renderers in tree order. The tests read the first as the remote picture and the last as the
     * self-preview.
     */
    private fun renderers(): List<View> = app.onActivity { a ->
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(a.window.decorView).filterIsInstance<SurfaceViewRenderer>()
    }

    @Test fun placingACallAsksForTheMicrophoneThenRingsTheOther() {
        val (me, other, m) = matchedPair()
        val b = OtherPhone(this, other, m)
        app.click("Call")
        // The first Call asks for the microphone and notification permissions together. Denying
        // them must leave no calling screen and no call doc.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), app.answerPermissions(grant = false))
        check(!app.shows("Calling…") && server.store.list("matches/$m/calls").isEmpty())
        app.click("Call")
        app.answerPermissions(grant = true)
        app.waitFor("Calling…")
        listOf("Mute", "Speaker", "End call").forEach { app.waitFor(it) }
        val (id, doc) = b.call()
        // The call doc written by the app: caller is me, callee is the other user, audio only,
        // still ringing.
        assertEquals(listOf(me, other, false, "ringing"), listOf(doc["caller"], doc["callee"], doc["video"], doc["state"]))
        // The candidate gathered while the offer was made reaches the other phone, carrying the offer's token.
        app.waitUntil("the app's candidate") { b.appTokens(id).takeIf { it == listOf(tokenOf(doc["offer"])) } }
    }

    @Test fun anIncomingVideoCallRingsWithDeclineAndAnswer() {
        val (me, other, m) = matchedPair()
        OtherPhone(this, other, m).ring(me, video = true)
        listOf("Incoming video call", "Decline").forEach { app.waitFor(it) }
        rule.onNode(hasContentDescription("Answer")).assertIsDisplayed()
    }

    @Test fun answeringConnectsWithTheClockRunning() {
        grantMedia()
        val (me, other, m) = matchedPair()
        val b = OtherPhone(this, other, m)
        val id = b.ring(me, video = false)
        app.waitFor("Incoming call")
        b.candidate(id) // sent while it still rings
        // A clock starting at 0:0 is taken as the sign that the call connected.
        answer().waitFor("0:0")
        val doc = server.store.get("matches/$m/calls/$id")!!
        assertEquals("accepted", doc["state"])
        // What the app sent lets the caller's phone connect too: its candidate carries its answer's token.
        app.waitUntil("the app's candidate") { b.appTokens(id).takeIf { it == listOf(tokenOf(doc["answer"])) } }
    }

    @Test fun declineClosesTheOverlayOnBothSides() {
        grantMedia()
        val (me, other, m) = matchedPair()
        val b = OtherPhone(this, other, m)
        val id = b.ring(me, video = false)
        app.waitFor("Incoming call")
        // Declining closes the overlay here and writes declined to the call doc. The second half
        // checks the reverse: the other side declining the app's call closes its calling screen.
        app.click("Decline")
        gone("Incoming call")
        app.waitUntil("declined") { state(m, id).takeIf { it == "declined" } }
        app.click("Call").waitFor("Calling…")
        b.set(b.call().first, "declined")
        gone("Calling…")
    }

    @Test fun eitherSideHangsUp() {
        grantMedia()
        val (me, other, m) = matchedPair()
        val b = OtherPhone(this, other, m)
        app.click("Call").waitFor("Calling…")
        val id = b.call().first
        b.answer(id, video = false)
        b.candidate(id)
        app.waitFor("0:0")
        app.click("End call")
        gone("End call")
        // Hanging up from the app marks the call ended and records who ended it. The second call
        // checks an end written by the other side.
        assertEquals(listOf("ended", me), server.store.get("matches/$m/calls/$id")!!.let { listOf(it["state"], it["endedBy"]) })
        val id2 = b.ring(me, video = false)
        b.candidate(id2)
        app.waitFor("Incoming call")
        answer().waitFor("0:0")
        b.set(id2, "ended")
        gone("End call")
    }

    @Test fun aVideoCallShowsBothPicturesAndItsControlsWork() {
        grantMedia()
        val (_, other, m) = matchedPair()
        val b = OtherPhone(this, other, m)
        app.click("Video").waitFor("Turn camera off")
        val id = b.call().first
        b.answer(id, video = true)
        app.waitFor("Connecting…")
        b.candidate(id)
        // Two renderers appear once media flows: the full-width remote picture first in tree
        // order, then a preview narrower than half of it.
        val (remote, preview) = app.waitUntil("the remote picture and the self-preview") { renderers().takeIf { it.size == 2 } }
        app.onActivity { check(remote.width == it.window.decorView.width && preview.width < remote.width / 2) }
        check(!app.shows("Connecting…"))
        check(preview.scaleX == -1f) // the front camera's preview is mirrored
        // Tap the preview: the back camera.
        app.click("Switch camera")
        app.waitUntil("the back camera's preview") { renderers().last().takeIf { it.scaleX == 1f } }
        app.click("Mute").waitFor("Unmute")
        app.click("Unmute").waitFor("Mute")
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        // Speaker starts on for a video call, and the button turns it off.
        check(audio.isSpeakerphoneOn)
        app.click("Speaker")
        check(!audio.isSpeakerphoneOn)
        app.click("Turn camera off").waitFor("Camera off")
        // Camera off removes the self-preview, leaving only the remote renderer.
        check(renderers().size == 1)
        app.click("Turn camera on")
        app.waitUntil("the preview back") { renderers().takeIf { it.size == 2 } }
    }

    @Test fun anUnansweredCallEndsAfter45Seconds() {
        grantMedia()
        val (_, other, m) = matchedPair()
        val b = OtherPhone(this, other, m)
        app.click("Call").waitFor("Calling…")
        // Waits until the app has sent a candidate for its call, so the call is under way in the
        // app before virtual time is advanced.
        app.waitUntil("the call to be watched") { b.appTokens(b.call().first).ifEmpty { null } }
        Thread.sleep(300)
        // At 44 s the call is still showing; 1.5 s more takes it past 45 s, after which the
        // overlay closes and the doc reads ended.
        app.pass(44_000)
        check(app.shows("Calling…"))
        app.pass(1_500)
        gone("Calling…")
        assertEquals("ended", b.call().second["state"])
    }

    @Test fun callStateRules() {
        // Only the last two CallState entries count as over. from maps null and an unknown string
        // such as busy to ENDED.
        assertEquals(listOf(false, false, true, true), CallState.entries.map { it.isOver() })
        assertEquals(listOf(CallState.ACCEPTED, CallState.ENDED, CallState.ENDED), listOf("accepted", null, "busy").map { CallState.from(it) })
        // incoming needs a ringing call placed by someone else, and outgoing needs a ringing call
        // placed by myUid. Any other state, or no call at all, gives neither.
        fun ui(caller: String, state: CallState) =
            CallUiState(myUid = "me", call = CallDoc("c", caller, if (caller == "me") "them" else "me", false, state)).let { it.incoming to it.outgoing }
        assertEquals(true to false, ui("them", CallState.RINGING))
        assertEquals(false to true, ui("me", CallState.RINGING))
        assertEquals(false to false, ui("them", CallState.ACCEPTED))
        assertEquals(false to false, ui("me", CallState.ENDED))
        assertEquals(false to false, CallUiState(myUid = "me").let { it.incoming to it.outgoing })
    }
}
