package com.privelor.aavam.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.privelor.aavam.call.CallRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's push service. A data push names its kind in `type` (message, interest, match, couple,
 * call) with `matchId`, `coupleId`, `callId`, and optional `title` and `body`; it is posted in its
 * channel with the route a tap opens. A message for the chat that is open is not posted.
 */
class AavamMessagingService : FirebaseMessagingService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val matchId = data["matchId"]
        if (data["type"] == "message" && matchId != null && matchId == ActiveChat.matchId) return
        fun post(channel: String, id: Int, title: String, route: NotificationRoute) =
            AavamNotifications.show(this, channel, id, data["title"] ?: title, data["body"] ?: "", route)
        when (data["type"]) {
            "message" -> matchId?.let {
                post(AavamNotifications.CHANNEL_MESSAGES, AavamNotifications.messageId(it), "New message", NotificationRoute.Match(it))
            }
            "interest" -> post(AavamNotifications.CHANNEL_INTEREST, AavamNotifications.interestId(), "Someone is interested in you", NotificationRoute.Interest)
            "match" -> matchId?.let {
                post(AavamNotifications.CHANNEL_MATCH, AavamNotifications.matchId(it), "It's a match", NotificationRoute.Match(it))
            }
            "couple" -> data["coupleId"]?.let {
                post(AavamNotifications.CHANNEL_COUPLE, AavamNotifications.coupleId(it), "A new milestone", NotificationRoute.Couple(it))
            }
            "call" -> {
                val callId = data["callId"]
                if (matchId == null || callId == null) return
                ensureChannel(this)
                // A tap answers: CompanionScreen accepts an accepted route once the call rings there.
                post(CHANNEL_CALLS, AavamNotifications.callId(matchId),
                    if (data["video"] == "true") "Incoming video call" else "Incoming call",
                    NotificationRoute.Call(matchId, callId, accepted = true))
            }
        }
    }

    override fun onNewToken(token: String) {
        scope.launch { CallRepository().registerToken(token) }
    }

    companion object {
        const val CHANNEL_CALLS = "aavam_calls"

        /** The high-importance channel incoming calls ring in. */
        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Voice and video calls from the person you matched with"
                },
            )
        }
    }
}
