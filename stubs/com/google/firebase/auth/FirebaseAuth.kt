// Stand-in for Firebase Auth's phone sign-in (the real SDK isn't served here), with only the members the app calls: talks
// to the back-end replacement in stubs/com/privelor/aavam/server, which prints each code it "sends" as the SMS.
// The signed-in user lasts as long as this process (one phone), across activity relaunches, until signOut().
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.privelor.aavam.server.BackendClient
import java.util.concurrent.TimeUnit

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = BackendClient.uid?.let { FirebaseUser(it) }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> =
        BackendClient.request(
            "signIn", mapOf("verificationId" to credential.verificationId, "code" to credential.smsCode),
            { code, message -> if (code == "invalid-verification-code") FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", message) else FirebaseException(message) },
        ) { uid -> BackendClient.uid = uid as String; AuthResult(FirebaseUser(uid)) }

    fun signOut() {
        BackendClient.uid = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phone = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { phone = phoneNumber }
        /**
         * The timeout is ignored here, while the real builder uses it as how long to wait for
         * automatic SMS code retrieval.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        /**
         * The resend token is ignored here, so a resend is just another sendCode; the real builder
         * uses it to force a new SMS.
         */
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this
        fun build() = PhoneAuthOptions(phone, callbacks!!)
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(id: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        /** A "+" and 8 to 15 digits, else onVerificationFailed; the server prints the code, then onCodeSent. */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val cb = options.callbacks
            if (!Regex("\\+\\d{8,15}").matches(options.phoneNumber)) {
                BackendClient.onMain {
                    cb.onVerificationFailed(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect."))
                }
                return
            }
            // This stub never calls onVerificationCompleted, whereas the real provider can call it
            // on instant verification or automatic SMS retrieval.
            BackendClient.request("sendCode", mapOf("phone" to options.phoneNumber), { _, m -> FirebaseException(m) }) { it as String }
                .addOnSuccessListener { id -> cb.onCodeSent(id, ForceResendingToken()) }
                .addOnFailureListener { e -> cb.onVerificationFailed(e as FirebaseException) }
        }

        @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
