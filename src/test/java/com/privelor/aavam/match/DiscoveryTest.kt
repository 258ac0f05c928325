/*
 * Tests the discovery feed and the screens around it: people are seeded as profile and user
 * documents, and each submits the assessment through the server function, so the server creates
 * the pair score documents. onFeed then deletes any score that joins the signed-in user to someone
 * this test did not create, leaving only the chosen people on the feed. Cards, the profile view,
 * sent and received interests, the header menus, mail intents, report and block, mutual gender
 * seeking, and the ranking and tier mapping of MatchRepository are each checked against screen
 * text and store contents.
 */
package com.privelor.aavam.match

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.privelor.aavam.AppTest
import com.privelor.aavam.server.members
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

class DiscoveryTest : AppTest() {
    private val s get() = server.store
    private lateinit var me: String
    /**
     * Uids created by this test through person, used to tell this test's scores from any others
     * linked to the user.
     */
    private val mine = mutableSetOf<String>()

    /** A single user with a complete profile who took the assessment, every answer [w], so scores exist and are ungated. */
    private fun person(uid: String, name: String, w: Int, hobbies: List<String> = listOf("hiking", "reading"),
                       gender: String = "woman", seeks: List<String> = listOf("woman", "man"), age: Long = 30): String {
        // Recorded before the assessment is submitted so that scores created for this uid already
        // count as this test's own.
        mine += uid
        s.set("profiles/$uid", mapOf("displayName" to name, "age" to age, "gender" to gender, "bio" to "Bio of $name",
            "seeking" to mapOf("genders" to seeks, "ageMin" to 24L, "ageMax" to 40L),
            "photos" to listOf("file:///none/$uid.jpg"), "hobbies" to hobbies,
            "attributes" to mapOf("district" to "kollam", "state" to "kerala")))
        // merge = true keeps the fields that sign-in already wrote on the user document.
        s.set("users/$uid", mapOf("consentAcceptedAt" to Date(), "status" to "single", "visible" to true,
            "profileComplete" to true), merge = true)
        val metrics = listOf("openness", "conscientiousness", "extraversion", "agreeableness", "emotional_stability",
            "bid_response", "non_defensiveness", "self_soothing", "attachment")
        // Every metric gets the same weight w; in the first test a person at weight 5, the same as
        // the user, is tiered rare while one at weight 3 is not.
        call(uid, "submitAssessment", mapOf("responses" to metrics.map { mapOf("metric" to it, "weight" to w) }, "bankVersion" to 1))
        return uid
    }

    private fun other(name: String, w: Int = 5) = person("u" + s.newId(), name, w)

    /** Signs in and brings the user to the feed, with [others] (made first) the only people scored against them. */
    private fun onFeed(vararg others: Pair<String, Int>, seed: (List<String>) -> Unit = {}): List<String> {
        // Waiting for the consent screen ensures sign-in has finished before the store is seeded.
        me = signIn().also { app.waitFor("I understand — begin") }
        val uids = others.map { (n, w) -> other(n, w) }
        person(me, "Me", 5, listOf("reading"))
        // A score document lists its two members; a score is deleted when it includes the user and
        // some uid not in mine.
        for ((id, d) in s.list("scores")) if (me in members(d) && !mine.containsAll(members(d))) s.delete("scores/$id")
        // seed runs after scoring and before the feed is awaited, so a test can alter score
        // documents or add people first.
        seed(uids)
        app.waitFor("Discover")
        return uids
    }

    /**
     * Pair ids join the two uids in sorted order, so uids "a" and "b" give scores/a_b whichever of
     * them is the user.
     */
    private fun pairOf(a: String) = "scores/" + listOf(me, a).sorted().joinToString("_")
    private fun score(a: String) = s.get(pairOf(a))!!
    private fun interest(from: String, to: String) = s.set("interests/${from}_$to", mapOf("from" to from, "to" to to, "createdAt" to Date()))
    /**
     * Counts nodes whose text equals the given string, used to assert that a label appears a set
     * number of times.
     */
    private fun exact(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun theFeedShowsEachMatchAsACard() {
        val (ann, bo) = onFeed("Ann" to 5, "Bo" to 3)
        app.waitFor("Ann, 30").let { app.waitFor("Bo, 30") }
        app.waitFor(score(ann)["insight"] as String)
        assertEquals("rare", score(ann)["tier"])
        // Only the rare card carries the "Rare match" label, so exactly one node shows it.
        check(score(bo)["tier"] != "rare" && exact("Rare match") == 1)
        for (u in listOf(ann, bo)) check(exact("${score(u)["display"]}") == 1)
    }

    @Test fun anEmptyFeedSaysSo() {
        onFeed()
        app.waitFor("No matches yet.")
    }

    @Test fun aFailedLoadSaysSoAndAPullReloads() {
        // A numeric tier in the score document makes the feed load fail; restoring a string tier
        // and swiping the list down reloads it.
        val (cy) = onFeed("Cy" to 5) { (cy) -> s.update(pairOf(cy), mapOf("tier" to 3L)) }
        app.waitFor("Couldn't load your matches. Pull to try again.")
        s.update(pairOf(cy), mapOf("tier" to "solid"))
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        app.waitFor("Cy, 30")
        check(!app.shows("Couldn't load"))
    }

    @Test fun aCardOpensTheProfileAndBackClosesIt() {
        val (ann) = onFeed("Ann" to 5)
        app.click("Ann, 30")
        for (t in listOf("Kollam, Kerala", "Bio of Ann", "Why you two", score(ann)["insight"] as String, "Compatibility",
            "Personality", "Closeness and space", "How you handle conflict", "You both like", "Reading", "Also into", "Hiking"))
            app.waitFor(t)
        app.click("‹").waitFor("Discover")
        check(!app.shows("Why you two"))
    }

    @Test fun connectSendsAnInterest() {
        val (ann) = onFeed("Ann" to 5)
        app.click("Ann, 30").click("Connect").waitFor("Interest sent")
        assertEquals(ann, s.get("interests/${me}_$ann")!!["to"])
        check(s.get("users/$me")!!["state"] == "discovery")
    }

    @Test fun acceptingSomeoneInterestedMakesTheMatch() {
        val (ann) = onFeed("Ann" to 5)
        interest(ann, me)
        app.click("Ann, 30").waitFor("Ann is already interested in you.")
        app.click("Accept").waitFor("Talk to me")
        val match = s.get("users/$me")!!["activeMatchId"]
        check(match != null && s.get("users/$ann")!!["state"] == "companion" && s.get("users/$ann")!!["activeMatchId"] == match)
    }

    @Test fun sentInterestsListAndWithdraw() {
        val (ann) = onFeed("Ann" to 5)
        interest(me, ann)
        app.click("Sent").waitFor("Interests you've sent")
        app.waitFor("Ann, 30").let { app.waitFor("${score(ann)["display"]}% match") }
        check(exact("A") == 0)
        app.click("Withdraw").waitFor("Nothing sent yet")
        check(s.get("interests/${me}_$ann") == null)
    }

    @Test fun receivedInterestsListOpenAndAccept() {
        val (ann, bo, cy) = onFeed("Ann" to 5, "Bo" to 4, "Cy" to 3)
        interest(ann, me); interest(me, bo); interest(me, cy)
        // Polls until the tabs show one received and two sent interests.
        app.waitUntil("both counts") { (exact("2") == 1 && exact("1") == 1).takeIf { it } }
        app.click("Received").waitFor("Interested in you")
        check(exact("A") == 1)
        app.click("Ann, 30").waitFor("Ann is already interested in you.")
        app.click("‹").waitFor("Interested in you")
        app.click("Accept").waitFor("Talk to me")
        check(s.get("users/$ann")!!["state"] == "companion" && s.get("users/$me")!!["state"] == "companion")
    }

    @Test fun theHeaderMenusOpenTheirPages() {
        onFeed()
        app.click("◍").waitFor("Edit preferences")
        // A tap near the bottom of the screen, outside the menu, dismisses it.
        rule.onRoot().performTouchInput { click(Offset(centerX, height * 0.9f)) }
        check(!app.shows("Edit preferences"))
        app.click("◍").click("Edit profile").waitFor("‹ Back")
        app.click("‹ Back").click("◍").click("Edit preferences").waitFor("Your preferences")
        app.click("‹ Back").click("⚙").click("Delete account").waitFor("Delete your account")
        app.click("Keep my account").click("⚙").click("Log out").waitFor("Phone number")
    }

    @Test fun theMailEntriesOpenTheMailApp() {
        onFeed()
        for (entry in listOf("Help", "Report a problem", "Suggest a feature")) {
            app.click("⚙").click(entry)
            // Robolectric records started activities instead of launching them, so the next one
            // recorded is the mail intent.
            val sent = app.onActivity { shadowOf(it).nextStartedActivity }
            assertEquals(Intent.ACTION_SENDTO, sent.action)
            assertEquals("mailto:support@aavam.app", sent.dataString)
            assertEquals(entry, sent.getStringExtra(Intent.EXTRA_SUBJECT))
            // The settings menu must be closed again after each entry.
            check(!app.shows("Suggest a feature"))
        }
    }

    @Test fun reportThisProfileReportsAndBlocks() {
        val (ann) = onFeed("Ann" to 5)
        app.click("Ann, 30").click("Report this profile").waitFor("Report Ann")
        // After reporting and blocking, the only person disappears and the feed is empty.
        app.click("Harassment or abuse").click("Report and block").waitFor("No matches yet.")
        check(s.list("reports").any { it.second["reporter"] == me && it.second["about"] == ann })
        check(s.get("users/$me/blocks/$ann") != null)
    }

    @Test fun theFeedShowsOnlyThoseWhoSeekEachOther() {
        onFeed {
            // The dotted key updates the nested seeking.genders field; the user becomes a man
            // seeking only women.
            s.update("profiles/$me", mapOf("gender" to "man", "seeking.genders" to listOf("woman")))
            person("u" + s.newId(), "Ann", 5, gender = "woman", seeks = listOf("man"))
            person("u" + s.newId(), "Bo", 5, gender = "man", seeks = listOf("woman", "man"))
            person("u" + s.newId(), "Cy", 5, gender = "woman", seeks = listOf("woman"))
            person("u" + s.newId(), "Di", 5, gender = "woman", seeks = listOf("man"), age = 45)
        }
        app.waitFor("Ann, 30")
        // Only the first person fits both ways: one is a man, one seeks only women, and one is 45,
        // outside the user's 24 to 40 range.
        check(listOf("Bo, 30", "Cy, 30", "Di, 45").none { app.shows(it) })
        app.click("◍").click("Edit preferences").waitFor("Your preferences")
        // Adding men to the user's seeking lets the man who seeks both genders appear after a
        // reload, while the woman who seeks only women stays hidden.
        rule.onNode(hasText("Man") and hasClickAction()).performClick()
        app.click("Save").waitFor("Discover")
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        app.waitFor("Bo, 30")
        check(!app.shows("Cy, 30"))
    }

    /** Top 30 ungated pairs by score; the limit applies before pairs whose profile is gone are skipped. */
    @Test fun theFeedIsRankedAndFiltered() {
        me = signIn()
        // Writes an optional profile and a score document directly, skipping the assessment, so
        // display, gating and tier are set exactly.
        fun pair(name: String, display: Long, gated: Boolean = false, profile: Boolean = true, tier: String = "solid"): String {
            val o = "u" + s.newId()
            if (profile) s.set("profiles/$o", mapOf("displayName" to name, "age" to 30L, "photos" to listOf<String>()))
            s.set(pairOf(o), mapOf("members" to listOf(me, o).sorted(),
                "gated" to gated, "display" to display, "tier" to tier, "pillars" to mapOf("bigFive" to 72.9, "attachment" to 60L)))
            return o
        }
        for (i in 0..30) pair("P$i", i.toLong())
        pair("Gated", 99, gated = true)
        pair("Gone", 98, profile = false)
        pair("Hidden", 97, tier = "hidden")
        val feed = runBlocking { MatchRepository().feed() }
        // Of the 31 ungated pairs P0 to P30 plus Gone and Hidden, the top 30 by display are Gone,
        // Hidden and P30 down to P3; dropping Gone for its missing profile leaves 29 entries.
        assertEquals(listOf("Hidden") + (30 downTo 3).map { "P$it" }, feed.map { it.displayName })
        // The stored tier id "hidden" maps to LOW.
        assertEquals(Tier.LOW, feed[0].tier)
        // 72.9 becomes 72, the Long 60 stays 60, and the pillar absent from the map becomes 0.
        assertEquals(Pillars(72, 60, 0), feed[0].pillars)
    }

    @Test fun tierFromMapsIdsExactly() {
        // Ids match case-sensitively: "Rare", an unknown id and null all fall back to STANDARD,
        // and "hidden" maps to LOW.
        val cases = mapOf("rare" to Tier.RARE, "solid" to Tier.SOLID, "standard" to Tier.STANDARD, "low" to Tier.LOW,
            "hidden" to Tier.LOW, "Rare" to Tier.STANDARD, "gold" to Tier.STANDARD, null to Tier.STANDARD)
        for ((id, tier) in cases) assertEquals("$id", tier, Tier.from(id))
        // Only RARE has a label; the others have none.
        assertEquals(listOf("Rare match", null, null, null), Tier.entries.map { it.label })
        assertEquals(Tier.STANDARD.color, Tier.LOW.color)
    }
}
