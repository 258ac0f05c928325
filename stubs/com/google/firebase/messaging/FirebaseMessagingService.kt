// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is not
// served here): the base class of the app's push service. The host delivers a push by calling
// onMessageReceived, and a new token by calling onNewToken, on the service it creates.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
