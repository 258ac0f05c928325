/*
 * Provides the shared Compose pieces for building screens: a full-screen column scaffold, text
 * styles, an animated error line, a pill button, a text field, a selectable card, a progress bar
 * and a full-screen loader. They take their colors and shapes from the theme values. Apart from
 * animation state, none of them holds state. Callers pass in the text, selection, progress and
 * loading flags on each recomposition and get user input back through callbacks. ScreenScaffold
 * takes its content in a ColumnScope, so the other pieces can be stacked directly inside it.
 */
package com.privelor.aavam.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta

/**
 * Common shell for every screen.
 *
 * When [centered], content is vertically centered within the available space,
 * otherwise it starts from the top with a [topPadding] inset (48dp unless given).
 */
@Composable
fun ScreenScaffold(
    modifier: Modifier = Modifier,
    centered: Boolean = true,
    horizontalPadding: Int = 32,
    scrollable: Boolean = false,
    topPadding: Int = 48,
    content: @Composable ColumnScope.() -> Unit,
) {
    // imePadding comes before verticalScroll so the scroll viewport ends above the keyboard. The
    // padding comes after it, so the insets scroll with the content instead of staying fixed. The
    // top inset (48dp unless given) applies only when not centered. The 24dp bottom inset always applies.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(offWhite)
            // Lift content above the keyboard.
            .imePadding()
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = horizontalPadding.dp)
            .padding(top = if (centered) 0.dp else topPadding.dp, bottom = 24.dp),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        verticalArrangement = if (centered) Arrangement.Center else Arrangement.Top,
        content = content,
    )
}

/**
 * Heading style in softText at 24sp with a 31sp line height, about 1.3 times the font size. When
 * not centered, textAlign is null, so the alignment comes from the default text style.
 */
@Composable
fun Title(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
    Text(
        text = text,
        modifier = modifier,
        color = softText,
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium,
        textAlign = if (centered) TextAlign.Center else null,
        lineHeight = 31.sp,
    )
}

/**
 * Body copy at 14sp with a 21sp line height, a 1.5 ratio. muted defaults to true, so the text is
 * mutedText unless a caller passes muted = false to get the stronger softText color.
 */
@Composable
fun BodyText(text: String, modifier: Modifier = Modifier, centered: Boolean = false, muted: Boolean = true) {
    Text(
        text = text,
        modifier = modifier,
        color = if (muted) mutedText else softText,
        fontSize = 14.sp,
        textAlign = if (centered) TextAlign.Center else null,
        lineHeight = 21.sp,
    )
}

/** Small muted caption text. */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier) {
    // Has no alignment or line-height options, so callers place it only through modifier.
    Text(
        text = text,
        modifier = modifier,
        color = mutedText,
        fontSize = 12.sp,
    )
}

/** Inline error line, shown only while [error] is non-null. */
@Composable
fun ErrorNote(error: String?) {
    // AnimatedVisibility animates the block in and out when error switches between null and
    // non-null.
    AnimatedVisibility(visible = error != null) {
        Column {
            // The 16dp gap sits inside the animated block, so it appears and collapses together
            // with the message and takes no space while hidden.
            Spacer(Modifier.height(16.dp))
            // orEmpty is needed because error is nullable, and this block can still be composed
            // during the exit animation after error has become null.
            Text(
                text = error.orEmpty(),
                color = terracotta,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
        }
    }
}

/** Full-width sage pill button that shows a spinner while loading. */
@Composable
fun AuraButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The button is fixed at 56dp high and always fills the available width, so its size stays the
    // same when the label is swapped for the spinner.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled && !loading,
        shape = AuraShape.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = sageGreen,
            disabledContainerColor = lineColor,
        ),
    ) {
        // The spinner replaces the label rather than overlaying it, so the text is hidden while
        // loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Rounded "input" field with the sage focus ring. */
@Composable
fun AuraTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    // placeholder?.let turns a non-null string into a composable lambda. The outer braces belong
    // to let and the inner braces form the slot content. A null placeholder passes null, so no
    // placeholder slot is composed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = placeholder?.let { { Text(text = it, color = mutedText) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        shape = AuraShape.input,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = softText,
            unfocusedTextColor = softText,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor = sageGreen,
            focusedBorderColor = sageGreen,
            unfocusedBorderColor = lineColor,
        ),
    )
}

/**
 * Selectable answer card. The selected state swaps the fill to sage-light
 * with a 2dp sage border; unselected cards are white with the hairline border.
 */
@Composable
fun ChoiceCard(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Changing selected makes the border color ease toward its new target instead of jumping. The
    // fill below animates the same way.
    val border: Color by animateColorAsState(
        targetValue = if (selected) sageGreen else lineColor,
        label = "border",
    )
    val fill: Color by animateColorAsState(
        targetValue = if (selected) sageLight else Color.White,
        label = "fill",
    )

    // Padding is applied last, so the text is inset 18dp by 15dp while the whole card, including
    // that inset, receives clicks. The border width at the next step switches instantly between
    // 2dp and 1dp; only the colors animate.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(fill, AuraShape.input)
            .border(width = if (selected) 2.dp else 1.dp, color = border, shape = AuraShape.input)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The text color is softText in both states, so selection is shown only through the fill
        // and border.
        Text(text, color = softText, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

/** Progress bar: sage fill on a neutral track. */
@Composable
fun AuraProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // The bar eases toward each new progress value rather than snapping.
    val animated by animateFloatAsState(
        targetValue = progress,
        label = "progress",
    )
    // The 99dp corner radius is larger than half the 4dp height, so the corners clamp to fully
    // rounded ends on both the track and the fill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(lineColor, RoundedCornerShape(99.dp)),
    ) {
        // The fill is aligned to the start by Box's default and takes the animated fraction of the
        // track width. For example, a progress of 0.25 fills the left quarter.
        Box(
            modifier = Modifier
                .fillMaxWidth(animated)
                .height(4.dp)
                .background(sageGreen, RoundedCornerShape(99.dp)),
        )
    }
}

/** Full-screen centered loader. */
@Composable
fun LoadingScreen() {
    // The offWhite background matches ScreenScaffold, so switching between a screen and this
    // loader does not change the backdrop.
    Box(
        modifier = Modifier.fillMaxSize().background(offWhite),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner uses its default size with a thin 2dp stroke in sageGreen.
        CircularProgressIndicator(color = sageGreen, strokeWidth = 2.dp)
    }
}
