package com.privelor.aavam.auth

data class AuthUiState(
    val phase: Phase = Phase.PHONE_ENTRY,
    val phoneNumber: String = "",
    val countryCode: String = "+91",  // Default India
    val otp: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val resendSeconds: Int = 0,       // >0 means resend is cooling down
    val destination: Destination? = null
) {
    /** Country code followed by the phone number */
    val fullNumber: String get() = "$countryCode$phoneNumber"

    /**
     * Counts only phoneNumber characters, not the country code; ten or more, never while busy.
     */
    val canSubmitPhone: Boolean get() = phoneNumber.length >= 10 && !busy
    /**
     * The cooldown must reach zero.
     */
    val canResend: Boolean get() = resendSeconds == 0 && !busy

    enum class Phase { PHONE_ENTRY, OTP_ENTRY, VERIFYING, DONE }
}
