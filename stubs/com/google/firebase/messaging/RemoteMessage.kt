// Stand-in for com.google.firebase.messaging.RemoteMessage: a push, built from the Bundle of its
// string data as the real class is; `data` is that key/value map.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { k -> bundle.getString(k)?.let { k to it } }.toMap()
}
