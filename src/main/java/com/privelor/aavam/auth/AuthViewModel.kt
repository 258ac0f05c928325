/*
 * Runs phone-number sign-in through Firebase Auth, then picks the screen a signed-in user belongs
 * on from their Firestore users document, and publishes both through one StateFlow of AuthUiState.
 * sendCode starts verification; its result comes back through the shared callbacks object, whose
 * onCodeSent stores the verification id and resend token and starts the resend countdown.
 * onOtpChange auto-submits a full code through submitOtp, and both that path and instant
 * verification end in signIn. signIn creates the user document if missing, attaches a snapshot
 * listener and computes the destination. Later changes to that document's state or activeMatchId
 * recompute the destination through destinationFor until signOut removes the listener.
 */
package com.privelor.aavam.auth

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privelor.aavam.auth.AuthUiState.Phase
import com.privelor.aavam.couples.RelationshipStatus
import com.privelor.aavam.call.CallRepository
import com.google.firebase.FirebaseException
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

class AuthViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Set only by onCodeSent and cleared by backToPhoneEntry and signOut; while null, submitOtp
     * does nothing.
     */
    private var verificationId: String? = null
    private var resendToken: ForceResendingToken? = null
    /**
     * The running resend countdown; it is cancelled before a new one starts so two loops never
     * both write resendSeconds.
     */
    private var countdown: Job? = null
    /**
     * At most one listener is kept; followUser removes the previous one before attaching another.
     */
    private var userListener: ListenerRegistration? = null

    /**
     * Works out where the user belongs on launch, so a returning user skips
     * login, and a user who left mid-onboarding lands back where they were.
     */
    fun resolveStartDestination() {
        val current = auth.currentUser
        if (current == null) {
            _state.update { it.copy(destination = Destination.LOGIN) }
            return
        }
        // The listener's first snapshot only records a baseline, so the launched read below is
        // what sets the initial destination.
        followUser(current.uid)
        viewModelScope.launch {
            _state.update { it.copy(destination = destinationFor(current.uid)) }
        }
    }

    /**
     * One instance serves every sendCode call, first sends and resends alike, and each callback
     * path ends by clearing busy, either directly or through signIn.
     */
    private val callbacks = object : OnVerificationStateChangedCallbacks() {

        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Verified without the user typing the code (instant verification
            // or auto-retrieval).
            _state.update { it.copy(phase = Phase.VERIFYING, busy = true) }
            signIn(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            val message = when (e) {
                is FirebaseAuthInvalidCredentialsException ->
                    "That number doesn't look right. Check the country code and try again."
                is FirebaseTooManyRequestsException ->
                    "Too many attempts from this device. Try again in a little while."
                else ->
                    "We couldn't send the code. Check your connection and try again."
            }
            // The phase is left as it was, so the user stays on the current screen and sees the
            // message.
            _state.update { it.copy(busy = false, error = message) }
        }

        override fun onCodeSent(id: String, token: ForceResendingToken) {
            verificationId = id
            resendToken = token
            _state.update {
                it.copy(
                    phase = Phase.OTP_ENTRY,
                    otp = "",
                    busy = false,
                    error = null,
                )
            }
            // Runs after resends too, restarting the cooldown from the full count.
            startResendCountdown()
        }
    }

    // ── Input ────────────────────────────────────────────────────────────

    fun onPhoneNumberChange(value: String) {
        // Keep digits only, capped at the maximum phone number length.
        val digits = value.filter { it.isDigit() }.take(MAX_PHONE_DIGITS)
        // Any edit clears a shown error.
        _state.update { it.copy(phoneNumber = digits, error = null) }
    }

    fun onCountryCodeChange(value: String) {
        _state.update { it.copy(countryCode = value, error = null) }
    }

    fun onOtpChange(value: String) {
        // For example, pasting "12-34 567" keeps "123456", which has six digits, so submitOtp runs
        // at once.
        val digits = value.filter { it.isDigit() }.take(OTP_LENGTH)
        _state.update { it.copy(otp = digits, error = null) }
        // Auto-submit the moment the last digit lands.
        if (digits.length == OTP_LENGTH) submitOtp()
    }

    fun backToPhoneEntry() {
        verificationId = null
        resendToken = null
        countdown?.cancel()
        // resendSeconds is reset by hand because cancelling the loop leaves its last value in
        // state.
        _state.update { it.copy(phase = Phase.PHONE_ENTRY, otp = "", error = null, resendSeconds = 0) }
    }

    // ── Actions ──────────────────────────────────────────────────────────

    fun sendCode(activity: Activity, resend: Boolean = false) {
        val s = _state.value
        // A first send needs canSubmitPhone and a resend needs canResend; if the check fails, the
        // method returns without touching state.
        if (!resend && !s.canSubmitPhone) return
        if (resend && !s.canResend) return

        // busy stays true until one of the callbacks, or signIn, clears it.
        _state.update { it.copy(busy = true, error = null) }

        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(s.fullNumber)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)

        // If resend is true but no token was stored, the request goes out without one.
        if (resend) resendToken?.let(options::setForceResendingToken)

        // Returns at once; the outcome arrives later through callbacks.
        PhoneAuthProvider.verifyPhoneNumber(options.build())
    }

    fun submitOtp() {
        val id = verificationId ?: return
        val code = _state.value.otp
        if (code.length != OTP_LENGTH) return
        _state.update { it.copy(busy = true, error = null) }
        // The credential is only checked by Firebase in signIn, so a wrong code surfaces there as
        // FirebaseAuthInvalidCredentialsException.
        signIn(PhoneAuthProvider.getCredential(id, code))
    }

    private fun signIn(credential: PhoneAuthCredential) {
        viewModelScope.launch {
            try {
                val result = auth.signInWithCredential(credential).await()
                // error() throws IllegalStateException, which the catch below turns into the
                // generic message.
                val uid = result.user?.uid ?: error("Signed in with no uid")
                // The phone stored is whatever fullNumber holds now, which is the number that was
                // entered on the phone screen.
                ensureUserDocument(uid, _state.value.fullNumber)
                followUser(uid)
                // A first-time user gets a users doc with consentAcceptedAt
                // missing, so this routes them to the consent gate. A returning
                // user skips straight to wherever they belong.
                _state.update {
                    it.copy(phase = Phase.DONE, busy = false, destination = destinationFor(uid))
                }
            } catch (e: Exception) {
                // Failures from ensureUserDocument or the destination read also land here. In that
                // case the listener from followUser may not be attached.
                val message = if (e is FirebaseAuthInvalidCredentialsException) {
                    "That code isn't right. Check it and try again."
                } else {
                    "Something went wrong signing you in. Try again."
                }
                // The code is cleared so the user types it again.
                _state.update { it.copy(busy = false, error = message, otp = "") }
            }
        }
    }

    /**
     * Records consent on the user doc, then routes the user to wherever they
     * belong.
     */
    fun acceptConsent() {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            try {
                db.collection("users").document(uid)
                    .set(mapOf("consentAcceptedAt" to FieldValue.serverTimestamp()), SetOptions.merge())
                    .await()
            } catch (_: Exception) {
                // If the write failed, consentAcceptedAt is still missing and
                // the destination below stays at the consent gate, which shows why.
                _state.update { it.copy(error = "Couldn't save that. Check your connection and try again.") }
            }
            _state.update { it.copy(destination = destinationFor(uid)) }
        }
    }

    /**
     * Where an authenticated user belongs. The ordering is the funnel: consent,
     * then relationship status and assessment, then profile, then the
     * lifecycle state. A missing field is treated like a falsy one.
     *
     * Falls back to CONSENT on any read failure.
     */
    private suspend fun destinationFor(uid: String): Destination {
        val doc = try {
            db.collection("users").document(uid).get().await()
        } catch (_: Exception) {
            // A failed read routes to CONSENT rather than failing the launch.
            return Destination.CONSENT
        }
        return try {
            val status = RelationshipStatus.from(doc.getString("status"))
            // Only a stored boolean true counts; null, missing or false all give false.
            val assessmentDone = doc.getBoolean("assessmentComplete") == true

            when {
                // Worked order: consent present, status null, assessmentComplete false gives
                // RELATIONSHIP_STATUS. The same with a non-null status gives ONBOARDING. With
                // assessment and profile complete, a non-SINGLE status gives COUPLE whatever the
                // state field says. A null or SINGLE status with state "discovery" gives
                // DISCOVERY.
                !doc.exists() || doc.get("consentAcceptedAt") == null -> Destination.CONSENT
                status == null && !assessmentDone -> Destination.RELATIONSHIP_STATUS
                !assessmentDone -> Destination.ONBOARDING
                doc.getBoolean("profileComplete") != true -> Destination.PROFILE
                status != null && status != RelationshipStatus.SINGLE -> Destination.COUPLE
                else -> when (doc.getString("state")) {
                    "companion" -> Destination.COMPANION
                    "discovery" -> Destination.DISCOVERY
                    "cooldown" -> Destination.COOLDOWN
                    else -> Destination.ONBOARDING
                }
            }
        } catch (_: Exception) {
            // Any exception while reading fields, including from RelationshipStatus.from, also
            // falls back to CONSENT.
            Destination.CONSENT
        }
    }

    /**
     * Re-resolves the destination whenever the user's lifecycle state or active match changes
     * (a match forms or ends, a cooldown ends), so the route follows users/{uid}.
     */
    private fun followUser(uid: String) {
        userListener?.remove()
        // Each listener keeps its own last pair, captured by the lambda, so a new listener starts
        // with a fresh baseline.
        var last: List<Any?>? = null
        userListener = db.collection("users").document(uid).addSnapshotListener { snap, _ ->
            val now = listOf(snap?.get("state") ?: return@addSnapshotListener, snap.get("activeMatchId"))
            // For example, ["discovery", null] followed by ["companion", "m1"] triggers a
            // re-resolve. A change only to profileComplete does not.
            if (last != null && now != last) viewModelScope.launch {
                val next = destinationFor(uid)
                // Drops the result if the user signed out or another user signed in while the read
                // was running.
                if (auth.currentUser?.uid == uid) _state.update { it.copy(destination = next) }
            }
            last = now
        }
    }

    fun signOut() {
        userListener?.remove()
        // The push token leaves with the user (read while still signed in), so their pushes stop coming here.
        viewModelScope.launch { runCatching { CallRepository().unregisterToken(FirebaseMessaging.getInstance().token.await()) } }
        auth.signOut()
        verificationId = null
        resendToken = null
        // Replaces the whole state, discarding the phone number, code and phase along with the
        // destination.
        _state.value = AuthUiState(destination = Destination.LOGIN)
    }

    /**
     * First sign-in creates the user doc in the onboarding state.
     */
    private suspend fun ensureUserDocument(uid: String, phone: String) {
        val ref = db.collection("users").document(uid)
        val existing = ref.get().await()
        // A returning user's document is left untouched.
        if (existing.exists()) return

        // Written without merge and with no consentAcceptedAt, so destinationFor sends the new
        // user to CONSENT.
        ref.set(
            mapOf(
                "phone" to phone,
                "createdAt" to FieldValue.serverTimestamp(),
                "state" to "onboarding",
                "assessmentComplete" to false,
                "profileComplete" to false,
                "intentAccepted" to false,
                "status" to null,
                "activeMatchId" to null,
                "cooldownUntil" to null,
                "visible" to true,
            ),
        ).await()
    }

    private fun startResendCountdown() {
        countdown?.cancel()
        countdown = viewModelScope.launch {
            // Publishes 61 values, from 60 down to 0, one second apart, so resendSeconds reaches 0
            // after about 60 seconds.
            for (remaining in RESEND_COOLDOWN_SECONDS downTo 0) {
                _state.update { it.copy(resendSeconds = remaining) }
                delay(1_000)
            }
        }
    }

    private companion object {
        /**
         * Caps the digits kept in phoneNumber; the country code is held separately and does not
         * count toward this.
         */
        const val MAX_PHONE_DIGITS = 15
        const val OTP_LENGTH = 6
        const val RESEND_COOLDOWN_SECONDS = 60
    }
}
