/*
 * Drives the chat screen end to end: every UI test first calls openChat, which seeds a matched
 * pair whose two icebreaker answers are already stored, then plays Maya by writing message
 * documents straight into the store and checks both what the screen shows and what the app writes
 * back. The helpers read the messages collection to find what the app stored, and top reads a
 * node's vertical position so tests can check order on screen. The last three tests call
 * RepairDetector, ChatUiState and ChatRepository.rhythm directly, with no UI.
 */
package com.privelor.aavam.chat

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import com.privelor.aavam.AppTest
import com.privelor.aavam.notify.ActiveChat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import java.util.Date
import javax.imageio.ImageIO

/** Chat between a matched pair past the icebreaker: I am signed in on the phone, Maya is played through the store. */
class ChatTest : AppTest() {
    /**
     * The signed-in uid, Maya's uid and the match id. All three are set by openChat, so any helper
     * that reads them before openChat runs throws UninitializedPropertyAccessException.
     */
    private lateinit var me: String
    private lateinit var other: String
    private lateinit var m: String
    /**
     * A getter rather than a stored value, so it reads server.store again on each use.
     */
    private val s get() = server.store

    /** Both users matched and assessed; both icebreaker answers written, so the server reveals and unlocks the chat. */
    private fun openChat() {
        me = signIn(); other = "u" + s.newId(); m = s.newId()
        // Waiting for the consent button means the app has written its own users doc, so the
        // merged writes below add to it instead of racing it.
        app.waitFor("I understand — begin")
        for ((u, name) in listOf(me to "Ravi", other to "Maya")) {
            // merge = true keeps the fields the app wrote at sign-in, while profiles are written
            // whole.
            s.set("users/$u", mapOf("consentAcceptedAt" to Date(), "status" to "single", "assessmentComplete" to true,
                "profileComplete" to true, "visible" to true, "state" to "companion", "activeMatchId" to m), merge = true)
            s.set("profiles/$u", mapOf("displayName" to name))
        }
        // The match starts locked in the icebreaker. Only the two answers written next move it on.
        s.set("matches/$m", mapOf("members" to listOf(me, other), "state" to "icebreaker", "createdAt" to Date(),
            "chatUnlocked" to false, "icebreakerQuestion" to "What made you laugh this week?",
            "companionActivated" to mapOf(me to false, other to false)))
        s.set("matches/$m/icebreaker/$me", mapOf("answer" to "My dog chasing rain", "answeredAt" to Date()))
        s.set("matches/$m/icebreaker/$other", mapOf("answer" to "A friend's terrible pun", "answeredAt" to Date()))
        // This check runs straight after the writes, with no wait. It relies on the server having
        // unlocked the chat and written the reveal by the time set returns.
        check(s.get("matches/$m")!!["chatUnlocked"] == true && s.get("matches/$m/icebreaker/revealed") != null)
        // After the relaunch the app opens on the revealed match, and "Continue to chat" leads to
        // the thread, whose composer placeholder names Maya.
        app.relaunch().click("Continue to chat").waitFor("Message Maya")
    }

    /** Maya's message, written as her phone's ChatRepository writes it. */
    private fun says(text: String?, at: Date = Date(), extra: Map<String, Any?> = emptyMap()) = s.newId().also {
        // filterValues drops a null text, so a deleted message has no text field. extra is added
        // after the filter, so it can put a text back or override any field, because the
        // right-hand map wins in plus.
        s.set("matches/$m/messages/$it", mapOf("sender" to other, "senderType" to "user", "kind" to "text",
            "text" to text, "createdAt" to at).filterValues { v -> v != null } + extra)
    }

    private fun messages() = s.list("matches/$m/messages").map { it.second }
    /**
     * Waits until a message from me with exactly this text is stored, and returns its fields for
     * assertions.
     */
    private fun mine(text: String) = app.waitUntil("\"$text\" stored") { messages().firstOrNull { it["sender"] == me && it["text"] == text } }
    /**
     * fetchSemanticsNode throws unless exactly one unmerged node contains the text, so callers
     * pick texts that appear once.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    private fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)

    @Test fun theLiveThreadShowsEveryKindOfMessageAndTheComposerFollowsTheLock() {
        openChat()
        val t = System.currentTimeMillis() - 60_000
        says("First from Maya", Date(t))
        says("Changed my mind", Date(t + 1), mapOf("editedAt" to Date()))
        app.waitFor("edited")
        check(top("First from Maya") < top("Changed my mind"))
        // ActiveChat.matchId points at this match while the thread is open.
        check(ActiveChat.matchId == m)
        says(null, Date(t + 2), mapOf("deleted" to true))
        app.waitFor("This message was deleted")
        // Chip counts are the sizes of the uid lists, so ❤️ shows 2. A reaction with an empty list
        // shows no chip at all.
        says("Loved it", Date(t + 3), mapOf("reactions" to mapOf("❤️" to listOf(me, other), "👍" to listOf(other), "😮" to listOf<String>())))
        app.waitFor("❤️ 2"); app.waitFor("👍 1"); check(!app.shows("😮"))
        says("Photo", Date(t + 4), mapOf("kind" to "image", "mediaUrl" to "file:/none.jpg", "mediaWidth" to 40, "mediaHeight" to 30))
        app.waitFor("Photo")
        says("Voice note", Date(t + 5), mapOf("kind" to "voice", "mediaUrl" to "file:/none.m4a", "durationSeconds" to 7))
        // durationSeconds 7 is shown as minutes and seconds, "0:07".
        app.waitFor("Voice note  0:07")
        // Turning chatUnlocked off while the thread is open swaps the composer for the locked
        // notice. Turning it back on restores the composer.
        s.update("matches/$m", mapOf("chatUnlocked" to false))
        app.waitFor("You can write to Maya once the chat opens.")
        check(!app.shows("Message Maya"))
        s.update("matches/$m", mapOf("chatUnlocked" to true))
        app.waitFor("Message Maya")
    }

    @Test fun aTextSendsAndAFailedSendCanBeRetriedOrDiscarded() {
        openChat()
        // The draft is trimmed before sending, so "  Hello Maya  " is stored as "Hello Maya".
        app.type("Message Maya", "  Hello Maya  ").click("Send").waitFor("Hello Maya")
        val sent = mine("Hello Maya")
        assertEquals(listOf("user", "text"), listOf(sent["senderType"], sent["kind"]))
        offline { app.type("Message Maya", "Are you there").click("Send").waitFor("Not sent") }
        // Retry sends the failed text again once the store is reachable, and the "Not sent" mark
        // clears.
        app.click("Retry")
        mine("Are you there")
        app.waitUntil("the failed mark to go") { (!app.shows("Not sent")).takeIf { it } }
        offline { app.type("Message Maya", "Lost words").click("Send").waitFor("Not sent") }
        app.click("Discard")
        // Discard removes the failed bubble locally, and nothing with that text ever reaches the
        // store.
        check(!app.shows("Lost words") && messages().none { it["text"] == "Lost words" })
        // A failed send with the text of an earlier sent message stays failed when the thread moves on.
        offline { app.type("Message Maya", "Hello Maya").click("Send").waitFor("Not sent") }
        says("Still there?"); app.waitFor("Still there?")
        // Passing app.tree() as the lazy message prints the UI tree only if the check fails.
        check(app.shows("Not sent")) { app.tree() }
    }

    @Test fun theRepairCoachFlagsADraftAndOffersARewrite() {
        openChat()
        // The rule's reason appears as soon as the draft is typed, before any send.
        app.type("Message Maya", "You never listen to me").waitFor("\"Always\" and \"never\"")
        app.click("Second opinion").waitFor("rarely listen to me")
        app.click("Use this")
        check(!app.shows("Use this") && !app.shows("\"Always\""))
        app.click("Send")
        // The rewrite is sent exactly as offered, including its lead-in phrase.
        mine("I want to say this calmly: It feels like you rarely listen to me")
        // type finds the field by its current text, so each step names the text left by the step
        // before.
        app.type("Message Maya", "You").type("You", "You always do this").click("Second opinion").click("Keep mine")
        check(!app.shows("Keep mine") && app.shows("You always do this"))
        app.type("You always do this", "Yo").type("Yo", "You're being so childish").waitFor("names them")
        app.click("Dismiss")
        check(!app.shows("names them"))
        // A harmless draft clears the flag, and the "Second opinion" button goes with it.
        app.type("childish", "See you at eight tonight")
        check(!app.shows("Second opinion"))
    }

    @Test fun aSelectedMessageTakesReactionsEditsAndDeletion() {
        openChat()
        says("Dinner on Friday?")
        // On Maya's message the long-press menu offers reactions only. Edit and Delete appear only
        // for my own messages.
        app.longClick("Dinner on Friday?")
        check(!app.shows("Edit") && !app.shows("Delete"))
        app.click("❤️").waitFor("❤️ 1")
        app.waitUntil("my reaction") { messages().single()["reactions"].toString().takeIf { me in it } }
        // Tapping my own chip again takes my uid out of the stored reaction list.
        app.click("❤️ 1")
        app.waitUntil("the reaction to go") { (!app.shows("❤️ 1")).takeIf { it } }
        check(me !in messages().single()["reactions"].toString())
        app.type("Message Maya", "Meet at nine?").click("Send")
        mine("Meet at nine?")
        app.type("Message Maya", "half a thought").longClick("Meet at nine?").click("Edit")
        app.waitUntil("the edit draft") { app.shows("Editing your message").takeIf { it } }
        app.click("Cancel")
        check(app.shows("half a thought") && !app.shows("Editing your message"))
        app.longClick("Meet at nine?").click("Edit").type("Meet at nine?", "Meet at ten?").click("Send")
        val edited = mine("Meet at ten?")
        check(edited["editedAt"] != null)
        app.waitFor("edited"); app.waitFor("half a thought")
        app.longClick("Meet at ten?").click("Delete").waitFor("This message was deleted")
        val gone = app.waitUntil("the deletion") { messages().firstOrNull { it["sender"] == me && it["deleted"] == true } }
        // A deleted message of mine is stored without its text field, not just flagged.
        check("text" !in gone)
    }

    @Test fun aPickedPhotoIsCompressedSizedAndSent() {
        openChat()
        val f = File.createTempFile("pic", ".png").apply { deleteOnExit() }
        // 1600×1200 is scaled so the longer side is 1080, keeping the ratio: 1200 × 1080 / 1600 =
        // 810.
        ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", f)
        app.click("＋").pickPhoto(f)
        val sent = app.waitUntil("the photo message") { messages().firstOrNull { it["kind"] == "image" } }
        // The stored sizes may come back as Int or Long, so both are compared as Long.
        assertEquals(listOf(1080L, 810L), listOf(sent["mediaWidth"], sent["mediaHeight"]).map { (it as Number).toLong() })
        check(sent["sender"] == me && (sent["mediaUrl"] as String).isNotBlank())
        app.waitFor("Photo")
    }

    @Test fun aVoiceNoteIsRecordedSentAndPlayed() {
        openChat()
        // The first tap asks for microphone permission. Granting it starts the recording at 0:00.
        app.click("🎤").answerPermissions(grant = true)
        app.waitFor("Recording 0:00")
        app.click("Cancel").waitFor("Message Maya")
        app.click("🎤").waitFor("Recording")
        app.click("Send")
        val sent = app.waitUntil("the voice note") { messages().firstOrNull { it["kind"] == "voice" } }
        val url = sent["mediaUrl"] as String
        check(sent["sender"] == me && ".m4a" in url)
        // ShadowMediaPlayer can only prepare a source whose info is registered. Here that is a
        // 3000 ms clip with no preparation delay, at the URL the app stored.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        app.click("▶  Voice note").waitFor("■  Voice note")
        // Advancing 3500 ms runs past the 3000 ms clip, so playback completes and the button
        // returns to ▶.
        app.pass(3500).waitFor("▶  Voice note")
    }

    @Test fun searchFiltersTheThreadByText() {
        openChat()
        val t = System.currentTimeMillis() - 60_000
        says("Pizza tonight?", Date(t)); says("Sounds good", Date(t + 1)); says("I love pickles", Date(t + 2))
        // The deleted message still carries "pie" in its stored text, to show that search skips
        // deleted messages whatever they hold.
        says(null, Date(t + 3), mapOf("deleted" to true, "text" to "pie"))
        app.waitFor("This message was deleted")
        app.click("⋯").click("Search messages").type("Search messages", "p")
        // A one-letter query after trimming does not filter, so even the deleted message stays
        // listed.
        check(app.shows("Sounds good") && app.shows("This message was deleted"))
        // " PI " is trimmed and matched without case, so "Pizza" and "pickles" match. The deleted
        // message drops out.
        app.type("focused", " PI ")
        app.waitUntil("the filter") { (!app.shows("Sounds good")).takeIf { it } }
        check(app.shows("Pizza tonight?") && app.shows("I love pickles") && !app.shows("This message was deleted"))
        app.type("focused", "zzz").waitFor("No messages match.")
        app.click("Close").waitFor("Sounds good")
        check(app.shows("Pizza tonight?") && !app.shows("Search messages"))
    }

    @Test fun theCompanionTabShowsThePrivateCompanion() {
        openChat()
        app.click("Companion").waitFor("Anything on your mind?")
        check(!app.shows("Message Maya"))
        app.click("Chat").waitFor("Message Maya")
    }

    @Test fun callsAndCompanionInChatWaitUntilBothAgree() {
        openChat()
        app.click("⋯").waitFor("Off until you and Maya both turn it on")
        app.click("Calls").waitFor("Waiting on them")
        // My own switch is stored, but the Video button stays hidden until Maya's settings doc
        // also says true.
        check(s.get("matches/$m/settings/$me")!!["callsEnabled"] == true && !app.shows("Video"))
        s.set("matches/$m/settings/$other", mapOf("callsEnabled" to true))
        app.waitFor("On for you both"); app.waitFor("Video")
        app.click("Companion in chat").waitFor("Waiting on them")
        check(s.get("matches/$m/settings/$me")!!["companionInChat"] == true)
        // merge = true matters here: a plain set would replace Maya's settings doc and drop her
        // callsEnabled.
        s.set("matches/$m/settings/$other", mapOf("companionInChat" to true), merge = true)
        app.waitUntil("both on") { (!app.shows("Waiting on them")).takeIf { it } }
    }

    @Test fun endingTheMatchFromTheMenuLeadsBothToTheCooldown() {
        openChat()
        app.click("⋯").click("End match").waitFor("End things with Maya?")
        app.click("End").waitFor("Take some time.")
        // Ending from my phone also puts Maya's user doc into cooldown, which is the server's work
        // and not a screen change.
        check(s.get("matches/$m")!!["state"] == "ended" && s.get("users/$other")!!["state"] == "cooldown")
    }

    @Test fun theRhythmLineShowsOnceTheyHaveRepliedEnough() {
        openChat()
        val day = 24 * 3600_000L
        // evening(n) is 19:00 on the day n + 1 days back, so each message falls on its own day in
        // the evening bucket.
        fun evening(n: Int) = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis() - (n + 1) * day; set(Calendar.HOUR_OF_DAY, 19)
        }.time
        for (n in 1..7) says("Evening $n", evening(n))
        app.waitFor("Evening 7")
        check(!app.shows("Usually replies"))
        says("Evening 8", evening(8))
        app.waitFor("Usually replies in the evenings")
    }

    @Test fun theHeaderOpensReportEndSettingsAndCalls() {
        openChat()
        says("Hi there")
        app.waitFor("Hi there")
        // The pair-round entry sits above the thread, not inside it.
        check(top("Five quick questions") < top("Hi there"))
        // Each of the panel's entries closes it.
        app.click("⋯").click("Report").waitFor("Report Maya")
        app.click("Cancel").waitFor("Message Maya")
        check(!app.shows("End match"))
        app.click("⋯").click("End match").waitFor("End things with Maya?")
        app.click("Cancel")
        check(!app.shows("End match"))
        app.click("⋯").click("Settings").waitFor("Delete account")
        app.click("Close").waitFor("Message Maya")
        check(!app.shows("End match"))
        for (u in listOf(me, other)) s.set("matches/$m/settings/$u", mapOf("callsEnabled" to true))
        // With these permissions granted in advance, tapping Video places the call without a
        // permission prompt.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        app.click("Video")
        app.waitUntil("a call placed") { s.list("matches/$m/calls").firstOrNull() }
    }

    // ── The rules the jobs rest on ──────────────────────────────────────────

    @Test fun repairDetectorRules() {
        // Returns the reason of the rule that fired, or null when the text passes every rule.
        fun reason(t: String) = RepairDetector.inspect(t)?.reason
        assertEquals(null, reason("See you at eight tonight"))
        check(reason("You're being so selfish today")!!.contains("names them"))
        check(reason("You never listen to me")!!.contains("\"Always\""))
        // Leading and trailing spaces are trimmed before the ending-the-conversation rule looks at
        // the text.
        check(reason("  forget it!!!!!!  ")!!.contains("ending the conversation"))
        check(reason("Fine, see you at eight then") == null)
        check(reason("WHY DID NOBODY CALL ME")!!.contains("All caps"))
        check(reason("STOP DOING THAT now")!!.contains("All caps"))
        // One more lowercase word is enough to take this text out of the all-caps rule.
        check(reason("STOP DOING THAT right now") == null)
        check(reason("Are you serious right now???")!!.contains("punctuation"))
        // The 15-character floor, after trimming.
        check(reason("   YOU NEVER DO   ") == null)
        check(reason("You never care.") != null)
        // The first rule wins.
        check(reason("You're so lazy, you always do this")!!.contains("names them"))
        check(reason("YOU ALWAYS DO THIS!!!")!!.contains("\"Always\""))
        check(reason("whatever!!!!!!!")!!.contains("ending the conversation"))
        check(reason("WHAT WERE YOU THINKING???")!!.contains("All caps"))
    }

    private fun msg(text: String, deleted: Boolean = false, sender: String = "o", hour: Int = 12, day: Int = 0) =
        Message(id = "$text$day$hour", sender = sender, senderType = SenderType.USER, text = text, isMine = sender != "o", deleted = deleted,
            createdAtMillis = Calendar.getInstance().apply { add(Calendar.DATE, -day); set(Calendar.HOUR_OF_DAY, hour) }.timeInMillis)

    @Test fun visibleMessagesAndCanSend() {
        val all = listOf(msg("Pizza tonight?"), msg("Sounds good"), msg("pie", deleted = true))
        fun shown(q: String?) = ChatUiState(messages = all, search = q).visibleMessages.map { it.text }
        assertEquals(all.map { it.text }, shown(null))
        // " p " trims to one letter, which does not filter. "  PI " matches "Pizza"
        // case-insensitively, and the deleted "pie" never matches.
        assertEquals(all.map { it.text }, shown(" p "))
        assertEquals(listOf("Pizza tonight?"), shown("  PI "))
        assertEquals(emptyList<String>(), shown("pie"))
        // canSend needs both a non-blank draft and an unlocked chat.
        check(!ChatUiState(draft = "   ", chatUnlocked = true).canSend)
        check(!ChatUiState(draft = "hi", chatUnlocked = false).canSend)
        check(ChatUiState(draft = "hi", chatUnlocked = true).canSend)
    }

    @Test fun rhythmBuckets() {
        val repo = ChatRepository()
        // The i-th hour goes on the day i days back, and rhythm counts only sender "o".
        fun at(vararg hours: Int, extra: List<Message> = emptyList()) =
            repo.rhythm(hours.mapIndexed { i, h -> msg("m", hour = h, day = i) } + extra, "o").label
        // Seven evening replies give no label, so at least eight counted messages are needed.
        assertEquals("", at(19, 19, 19, 19, 19, 19, 19))
        assertEquals("Usually replies in the mornings", at(5, 11, 5, 11, 5, 11, 5, 11))
        assertEquals("Usually replies in the afternoons", at(12, 16, 12, 16, 12, 16, 12, 16))
        assertEquals("Usually replies in the evenings", at(17, 21, 17, 21, 17, 21, 17, 21))
        // Hours 22, 23, 0 and 4 all fall in the late-night bucket.
        assertEquals("Usually replies late at night", at(22, 4, 0, 23, 22, 4, 0, 23))
        // 40% of their messages in one bucket; a tie keeps the earlier bucket.
        assertEquals("Usually replies in the evenings", at(19, 19, 19, 19, 8, 8, 8, 13, 13, 13))
        // Ten messages split 3/3/2/2 leave the top bucket at 30%, under the 40% needed, so there
        // is no label.
        assertEquals("", at(19, 19, 19, 8, 8, 8, 13, 13, 23, 23))
        // Four evenings and four mornings tie at 50%, and mornings wins.
        assertEquals("Usually replies in the mornings", at(19, 19, 19, 19, 8, 8, 8, 8))
        // Deleted messages and my own don't count.
        assertEquals("", at(19, 19, 19, 19, 19, 19, 19, extra = listOf(msg("x", deleted = true, hour = 19), msg("y", sender = "me", hour = 19))))
    }
}
