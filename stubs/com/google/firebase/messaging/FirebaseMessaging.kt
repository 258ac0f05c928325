// Stand-in for com.google.firebase.messaging.FirebaseMessaging: this install's push token, one per
// process (the token the host hands to onNewToken).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN = "stand-in-" + UUID.randomUUID()
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
