/*
 * Posts app notifications that open MainActivity with a route encoded in the launch intent's
 * extras. Each call to show first runs ensureChannels, which on API 26+ creates one group and four
 * channels through channel, skipping any channel that already exists. show then builds a
 * PendingIntent and the notification under the same caller-supplied id. The id helpers derive that
 * id from a string key, so the same key always maps to the same slot and a repeat post replaces
 * the earlier one. clearMessages cancels by the same derivation.
 */
package com.privelor.aavam.notify

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.privelor.aavam.R

/** Posts tappable Android notifications. Needs POST_NOTIFICATIONS on 33+. */
object AavamNotifications {
    const val CHANNEL_MESSAGES = "aavam_messages"
    const val CHANNEL_INTEREST = "aavam_interest"
    const val CHANNEL_MATCH = "aavam_match"
    const val CHANNEL_COUPLE = "aavam_couple"
    private const val GROUP_ID = "aavam_all"
    private const val MAIN_ACTIVITY = "com.privelor.aavam.MainActivity"
    private const val ID_INTEREST = 2001
    // Each kind spreads over 4096 ids (hash and 0xFFF), so the bases sit 10000 apart.
    private const val ID_MATCH_BASE = 10000
    private const val ID_COUPLE_BASE = 20000
    private const val ID_MESSAGE_BASE = 30000
    private const val ID_CALL_BASE = 40000

    /**
     * Runs on every show, so it has to stay idempotent; the existence check in channel keeps
     * repeat calls from recreating anything.
     */
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26; on older versions the channel id given to the builder
        // has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannelGroup(NotificationChannelGroup(GROUP_ID, "Aavam"))
        channel(manager, CHANNEL_MESSAGES, "Messages", "New messages from the person you matched with", NotificationManager.IMPORTANCE_HIGH)
        channel(manager, CHANNEL_INTEREST, "New interest", "When someone is interested in you", NotificationManager.IMPORTANCE_DEFAULT)
        channel(manager, CHANNEL_MATCH, "Matches", "When you and someone else have both shown interest", NotificationManager.IMPORTANCE_HIGH)
        channel(manager, CHANNEL_COUPLE, "Milestones and reminders", "Dates your partner adds, and a nudge before one comes round", NotificationManager.IMPORTANCE_DEFAULT)
    }

    private fun channel(
        manager: NotificationManager,
        id: String,
        name: String,
        description: String,
        importance: Int,
    ) {
        // Returning early leaves an existing channel untouched, so a changed name, description or
        // importance here only applies where the channel has not been created yet.
        if (manager.getNotificationChannel(id) != null) return
        manager.createNotificationChannel(
            NotificationChannel(id, name, importance).apply {
                this.description = description
                group = GROUP_ID
                enableVibration(true)
            },
        )
    }

    fun show(
        context: Context,
        channelId: String,
        id: Int,
        title: String,
        body: String,
        route: NotificationRoute?,
    ) {
        ensureChannels(context)
        // Class.forName resolves the activity by name at runtime, so moving or renaming
        // MainActivity means changing this constant too. NEW_TASK lets a non-activity context
        // start it, and CLEAR_TOP reuses an existing instance rather than stacking another.
        val launch = Intent(context, Class.forName(MAIN_ACTIVITY)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            route?.writeTo(this)
        }
        // The notification id is also the request code. Intents that differ only in extras count
        // as equal, so with a shared code FLAG_UPDATE_CURRENT would overwrite one notification's
        // route with another's.
        val pending = PendingIntent.getActivity(
            context,
            id,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_companion_mark)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any throwable from notify is caught and dropped, so show returns normally even when
        // nothing was posted.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    /** Stable ids per conversation, match or couple key, each kind in its own range. */
    fun messageId(matchId: String) = ID_MESSAGE_BASE + (matchId.hashCode() and 0xFFF)
    /**
     * The mask keeps the low 12 bits, giving 0 to 4095 even for negative hash codes. For example,
     * a hash of -1 becomes 4095, so matchId yields 14095. Keys whose hashes share those 12 bits
     * get the same id, and their notifications replace each other.
     */
    fun matchId(matchId: String) = ID_MATCH_BASE + (matchId.hashCode() and 0xFFF)
    fun coupleId(key: String) = ID_COUPLE_BASE + (key.hashCode() and 0xFFF)
    /**
     * Interest uses one fixed id, so a newer interest notification replaces the previous one
     * instead of stacking.
     */
    fun interestId() = ID_INTEREST
    fun callId(matchId: String) = ID_CALL_BASE + (matchId.hashCode() and 0xFFF)

    /** Cancels the message notification for a conversation. */
    fun clearMessages(context: Context, matchId: String) {
        // Cancels whatever was posted under messageId(matchId); notifications posted in the other
        // ranges for the same key are left alone.
        runCatching { NotificationManagerCompat.from(context).cancel(messageId(matchId)) }
    }
}
