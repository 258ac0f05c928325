// Stand-in for Cloud Functions' Android client (the real SDK isn't served here), with only the members the app calls:
// a callable runs on the back-end replacement (stubs/com/privelor/aavam/server/Callables.kt) with the caller's uid.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.firestore.Wire
import com.privelor.aavam.server.BackendClient

class FirebaseFunctions private constructor(val region: String) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instances = HashMap<String, FirebaseFunctions>()
        @JvmStatic fun getInstance(region: String) = synchronized(instances) { instances.getOrPut(region) { FirebaseFunctions(region) } }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)
    fun call(data: Any?): Task<HttpsCallableResult> =
        BackendClient.request("call", mapOf("name" to name, "data" to Wire.encode(data)), ::FirebaseFunctionsException) {
            HttpsCallableResult(Wire.decode(it))
        }
}

class HttpsCallableResult internal constructor(val data: Any?)

/** A refusal: [code] is the server's code ("invalid-argument", "failed-precondition"...), the message is its own. */
class FirebaseFunctionsException internal constructor(val code: String, message: String) : FirebaseException(message)
