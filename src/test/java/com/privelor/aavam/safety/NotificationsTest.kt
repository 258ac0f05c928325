/*
 * Checks the app's push handling under Robolectric. Pushes sent with app.push must become
 * notifications whose channel and title match the push type. Tapping one must relaunch the app on
 * the screen its route names. NotificationRoute and the AavamNotifications id helpers are also
 * tested directly as plain values. manager and posted() read Robolectric's shadow
 * NotificationManager, so posted() holds every notification posted so far in the test, in posting
 * order. tap takes the newest notification of a channel, calls close() and then launch() with the
 * Intent saved in its PendingIntent. The tests seed server.store before each push, so the screen a
 * tap opens has data to show.
 */
package com.privelor.aavam.safety

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.privelor.aavam.AppTest
import com.privelor.aavam.call.OtherPhone
import com.privelor.aavam.call.grantMedia
import com.privelor.aavam.call.matchedPair
import com.privelor.aavam.call.seedUser
import com.privelor.aavam.notify.AavamMessagingService
import com.privelor.aavam.notify.AavamNotifications
import com.privelor.aavam.notify.NotificationRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Pushes become notifications in their channels, and a tap opens the app on the route's screen. */
class NotificationsTest : AppTest() {
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    private fun posted() = shadowOf(manager).allNotifications

    /** Taps the newest notification of [channel]: the app starts with its intent. */
    private fun tap(channel: String) = app.apply {
        // last{} over the posting order picks the newest notification in the channel. savedIntent
        // is the Intent that Robolectric recorded inside its content PendingIntent.
        val intent = shadowOf(posted().last { it.channelId == channel }.contentIntent).savedIntent
        close()
        launch(intent)
    }

    @Test fun pushesPostInTheirChannelsButNotForTheOpenChat() {
        grantMedia()
        val (me, _, m) = matchedPair()
        // The match m belongs to the pair from matchedPair, and the test expects a message for it
        // to post nothing. The check on the next line fails the test if anything was posted.
        app.push(mapOf("type" to "message", "matchId" to m, "body" to "Hi"))
        check(posted().isEmpty())
        // A message for any other match does post, and its title is generic ("New message"), not
        // the body "Hi".
        app.push(mapOf("type" to "message", "matchId" to "another-match", "body" to "Hi"))
        app.push(mapOf("type" to "interest"))
        app.push(mapOf("type" to "match", "matchId" to "m2"))
        app.push(mapOf("type" to "couple", "coupleId" to "c1", "title" to "Our anniversary"))
        app.push(mapOf("type" to "call", "matchId" to m, "callId" to "k1", "video" to "true"))
        // associate keeps one entry per channel, and each channel got exactly one posted push, so
        // the map holds five titles. The couple title comes from the push's own title field, and
        // the call title follows from video = "true".
        assertEquals(
            mapOf("aavam_messages" to "New message", "aavam_interest" to "Someone is interested in you", "aavam_match" to "It's a match",
                "aavam_couple" to "Our anniversary", "aavam_calls" to "Incoming video call"),
            posted().associate { it.channelId to it.extras.getString(Notification.EXTRA_TITLE) },
        )
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("aavam_calls").importance)
        // setupService creates the service, and onNewToken is called on it the way the push host
        // would. The new token must then appear under the signed-in user's tokens. waitUntil polls
        // until the lambda gives non-null.
        Robolectric.setupService(AavamMessagingService::class.java).onNewToken("token-new")
        app.waitUntil("the new token") { server.store.get("users/$me/tokens/token-new") }
    }

    @Test fun aTapOpensTheRoutesScreen() {
        grantMedia()
        val s = server.store
        val me = signIn().also { app.waitFor("I understand — begin") }
        val asha = s.newId()
        seedUser(asha, "Asha", "discovery")
        // The interest document's id is from_to, and it runs from Asha to me, so the interests
        // screen the tap opens should list Asha.
        s.set("interests/${asha}_$me", mapOf("from" to asha, "to" to me, "createdAt" to Date()))
        seedUser(me, "Ravi", "discovery")
        app.push(mapOf("type" to "interest"))
        // The interest push carries no id, so its route alone decides the screen.
        tap("aavam_interest").waitFor("Interested in you")
        app.waitFor("Asha")

        // The couple document and my committed status are seeded before the push, so the couple
        // screen has a couple to load.
        s.set("couples/c-$me", mapOf("members" to listOf(me, asha), "status" to "active", "createdAt" to Date()))
        seedUser(me, "Ravi", "discovery", mapOf("status" to "committed"))
        app.push(mapOf("type" to "couple", "coupleId" to "c-$me"))
        tap("aavam_couple").waitFor("only the two of you ever see this")

        val m = s.newId()
        // This seeds a companion-state match with chat unlocked and sets it as my activeMatchId,
        // then Asha rings me on it.
        s.set("matches/$m", mapOf("members" to listOf(me, asha), "state" to "companion", "createdAt" to Date(), "chatUnlocked" to true))
        seedUser(me, "Ravi", "companion", mapOf("status" to "single", "activeMatchId" to m))
        val id = OtherPhone(this, asha, m).ring(me, video = false)
        app.push(mapOf("type" to "call", "matchId" to m, "callId" to id))
        tap("aavam_calls")
        // The tap must lead to the call being answered. takeIf turns any state other than
        // "accepted" into null, so waitUntil keeps polling until then.
        app.waitUntil("the call answered") { s.get("matches/$m/calls/$id")?.get("state")?.takeIf { it == "accepted" } }
    }

    @Test fun routesRoundTripThroughAnIntentAndIdsKeepToTheirKinds() {
        val routes = listOf(NotificationRoute.Interest, NotificationRoute.Match("m1"), NotificationRoute.Couple("c1"),
            NotificationRoute.Call("m1", "k1", accepted = true), NotificationRoute.Call("m1", "k1", accepted = false))
        // Each route is written into a fresh Intent and read back, and must compare equal. That
        // includes Call's accepted flag, both true and false.
        routes.forEach { assertEquals(it, NotificationRoute.readFrom(Intent().apply(it::writeTo))) }
        // readFrom gives null for a missing intent, for an intent with no route extras, and for a
        // "match" kind that lacks its match id.
        assertNull(NotificationRoute.readFrom(null))
        assertNull(NotificationRoute.readFrom(Intent()))
        assertNull(NotificationRoute.readFrom(Intent().putExtra(NotificationRoute.EXTRA_KIND, "match")))
        // pending holds a single route. Consuming another type returns null and leaves the route
        // in place; consuming its own type returns it and clears it.
        NotificationRoute.pending.value = NotificationRoute.Couple("c1")
        assertNull(NotificationRoute.consume<NotificationRoute.Interest>())
        assertEquals(NotificationRoute.Couple("c1"), NotificationRoute.consume<NotificationRoute.Couple>())
        assertNull(NotificationRoute.pending.value)

        // The test builds 20,000 keys per kind, and the id sets of the four kinds must not
        // overlap. A shared notification id would let one kind's notification replace another's in
        // NotificationManager.
        val keys = (1..20_000).map { "key-$it" }
        val kinds = with(AavamNotifications) { listOf(keys.map(::messageId), keys.map(::matchId), keys.map(::coupleId), keys.map(::callId)) }
            .map { it.toSet() }
        for (i in kinds.indices) for (j in i + 1 until kinds.size) check((kinds[i] intersect kinds[j]).isEmpty()) { "kinds $i and $j share ids" }
        // interestId takes no key, and its one id must fall outside all four sets.
        check(kinds.none { AavamNotifications.interestId() in it })
    }
}
