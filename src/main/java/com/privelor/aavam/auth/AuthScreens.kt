/*
 * Compose screens for phone-number sign-in: a number entry screen and a one-time-code screen, both
 * driven by one AuthViewModel. Each screen collects vm.state with lifecycle awareness, draws from
 * it and forwards edits and taps to view-model methods, so the only local state is a focus
 * requester. Both look up the hosting Activity through requireActivity and hand it to vm.sendCode,
 * which means they must run inside an Activity. The code screen hides a real text field behind six
 * drawn digit boxes.
 */
package com.privelor.aavam.auth

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.sageDark
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.softText

/**
 * Finds the Activity behind the composition's context, failing with an IllegalStateException when
 * the chain holds none.
 */
@Composable
private fun requireActivity(): Activity {
    val context = LocalContext.current
    // Keyed on context so the chain walk runs once per context, not on every recomposition.
    return remember(context) {
        // Yields the context, then each baseContext while the current item is a ContextWrapper; a
        // non-wrapper yields null and ends the sequence, and the first Activity found wins.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull() ?: error("AuthScreens must be hosted in an Activity")
    }
}

/**
 * Number entry screen: the country code and the number are edited separately, and Continue starts
 * sending the code.
 */
@Composable
fun LoginScreen(vm: AuthViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val activity = requireActivity()

    ScreenScaffold {
        Title("Welcome to a new way to connect.", centered = true)
        Spacer(Modifier.height(12.dp))
        BodyText(
            "Enter your phone number to begin. We use this to keep the community safe and authentic.",
            centered = true,
        )
        Spacer(Modifier.height(40.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            AuraTextField(
                value = state.countryCode,
                onValueChange = vm::onCountryCodeChange,
                modifier = Modifier.width(100.dp),
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.width(12.dp))
            // Weight gives the number field whatever row width is left after the fixed 100dp code
            // field and the 12dp gap.
            AuraTextField(
                value = state.phoneNumber,
                onValueChange = vm::onPhoneNumberChange,
                modifier = Modifier.weight(1f),
                placeholder = "Phone number",
                keyboardType = KeyboardType.Phone,
            )
        }

        Spacer(Modifier.height(12.dp))
        Caption("Your number is strictly for verification and will never be shared.")
        // Error text comes straight from state, so it shows whatever the view model last set.
        ErrorNote(state.error)

        Spacer(Modifier.height(32.dp))
        // Enabled only when state.canSubmitPhone holds; the first send leaves resend at its
        // default.
        AuraButton(
            text = "Continue",
            onClick = { vm.sendCode(activity) },
            enabled = state.canSubmitPhone,
            loading = state.busy,
        )
    }
}

/**
 * Code entry screen: shows the target number with an Edit link back to number entry, the digit
 * boxes, a verifying indicator, and a resend countdown or link.
 */
@Composable
fun OtpScreen(vm: AuthViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val activity = requireActivity()
    val focus = remember { FocusRequester() }

    // Keyed on Unit, so focus is requested once when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { focus.requestFocus() }

    ScreenScaffold {
        Title("Verify your number.")
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            BodyText("We sent a 6-digit code to ${state.fullNumber}. ")
            Text(
                "Edit",
                color = sageDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { vm.backToPhoneEntry() },
            )
        }
        Spacer(Modifier.height(40.dp))

        // Text field with transparent text drives OTP input; its decoration shows one box per digit.
        BasicTextField(
            value = state.otp,
            onValueChange = vm::onOtpChange,
            enabled = !state.busy,
            modifier = Modifier.focusRequester(focus),
            textStyle = TextStyle(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
            ),
            decorationBox = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Always draws six boxes whatever the code length; getOrNull leaves boxes past
                    // the typed text empty. For otp "123", boxes 0 to 2 show digits with a 2dp
                    // sageGreen border, box 3 is current, and boxes 4 and 5 get a 1dp lineColor
                    // border.
                    repeat(6) { index ->
                        val char = state.otp.getOrNull(index)?.toString().orEmpty()
                        // The current box is the next one to fill; with six digits typed no index
                        // equals 6, and while busy no box is marked current.
                        val isCurrent = index == state.otp.length && !state.busy
                        val isFilled = char.isNotEmpty()
                        Box(
                            modifier = Modifier
                                .size(46.dp, 56.dp)
                                .background(Color.White, AuraShape.otpBox)
                                .border(
                                    width = if (isCurrent || isFilled) 2.dp else 1.dp,
                                    color = if (isCurrent || isFilled) sageGreen else lineColor,
                                    shape = AuraShape.otpBox,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                char,
                                color = softText,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            },
        )

        // Shown while verifying, when the field above is also disabled through enabled =
        // !state.busy.
        AnimatedVisibility(state.busy) { VerifyingContent() }
        ErrorNote(state.error)

        Spacer(Modifier.height(28.dp))
        // While the countdown runs only text is shown; the link replaces it once resendSeconds
        // reaches zero.
        if (state.resendSeconds > 0) {
            // padStart keeps two digits, so 5 seconds reads "0:05".
            BodyText("Didn't receive a code? Resend in 0:${state.resendSeconds.toString().padStart(2, '0')}")
        } else {
            // Clickable only when state.canResend is true, even though the link is visible at zero
            // seconds.
            Text(
                "Resend code",
                color = sageDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = state.canResend) {
                    // resend distinguishes this from the first send triggered on the phone
                    // screen.
                    vm.sendCode(activity, resend = true)
                },
            )
        }
    }
}
