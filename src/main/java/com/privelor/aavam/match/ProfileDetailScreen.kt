/*
 * Renders one match profile as a single scrolling page, with a back button floating over it.
 * ProfileDetailScreen stacks, in order, the photo gallery, the name and optional location, the
 * bio, an optional insight card, a compatibility card, the interests section, an action area and a
 * report link. Apart from scroll and pager position, the screen holds no state of its own. Every
 * user action goes back through the onBack, onReport and onConnect callbacks, and sending only
 * drives the button's loading state. Gallery, Interests and TagCloud are private helpers that read
 * from the same MatchProfile.
 */
package com.privelor.aavam.match

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageDark
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

/**
 * The full match profile: photos, bio, the "why", the pillar compatibility,
 * interests, and the way in.
 */
@Composable
fun ProfileDetailScreen(
    profile: MatchProfile,
    sending: Boolean,
    onBack: () -> Unit,
    onReport: () -> Unit,
    onConnect: () -> Unit,
) {
    // The outer Box layers its children, and the back button is declared after the scrolling
    // column, so it draws on top and stays fixed while the content scrolls beneath it.
    Box(Modifier.fillMaxSize().background(offWhite)) {
        // rememberScrollState keeps the scroll offset across recompositions, so a change to
        // sending or to the profile flags does not jump the page back to the top.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Gallery sits outside the horizontally padded column so the photos run edge to edge.
            Gallery(profile)

            Column(Modifier.padding(horizontal = 24.dp)) {
                Spacer(Modifier.height(24.dp))

                Text(
                    "${profile.displayName}, ${profile.age}",
                    color = softText,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Serif,
                )
                // When location is null, both the text and its 4 dp spacer are skipped, so the gap
                // under the name does not grow.
                profile.location?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, color = mutedText, fontSize = 13.sp)
                }

                Spacer(Modifier.height(20.dp))

                // isNotBlank also hides a bio made only of whitespace, and the 28 dp spacer goes
                // with it.
                if (profile.bio.isNotBlank()) {
                    Text(profile.bio, color = softText, fontSize = 16.sp, lineHeight = 25.sp)
                    Spacer(Modifier.height(28.dp))
                }

                // The "why" behind the match, when there is one.
                profile.insight?.let { why ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(sageLight, AuraShape.card)
                            .padding(18.dp)
                    ) {
                        Column {
                            Caption("Why you two")
                            Spacer(Modifier.height(8.dp))
                            Text(
                                why,
                                color = softText,
                                fontSize = 15.sp,
                                fontFamily = FontFamily.Serif,
                                lineHeight = 23.sp,
                            )
                        }
                    }
                    // This spacer is inside the let, so a null insight leaves no extra 28 dp gap
                    // before the compatibility card.
                    Spacer(Modifier.height(28.dp))
                }

                // Pillar breakdown — where they fit, not where they're alike.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White, AuraShape.card)
                        .border(1.dp, lineColor, AuraShape.card)
                        .padding(18.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The ring and every PillarBar below share profile.tier.color, so the
                        // whole card is tinted by the match's tier.
                        ScoreRing(profile.display, profile.tier.color, size = 66, strokeWidth = 17)
                        Spacer(Modifier.size(16.dp))
                        Column {
                            Text("Compatibility", color = softText,
                                fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "From how you each answered, not from what you both like.",
                                color = mutedText, fontSize = 12.sp, lineHeight = 18.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // asRows supplies one name and score pair per pillar. Each pair gets a bar
                    // followed by a 12 dp spacer, the last one included, so four rows give four
                    // bars and four spacers.
                    for ((name, score) in profile.pillars.asRows()) {
                        PillarBar(name, score, profile.tier.color)
                        Spacer(Modifier.height(12.dp))
                    }
                }

                Spacer(Modifier.height(28.dp))
                Interests(profile)
                Spacer(Modifier.height(36.dp))

                // Order matters here. interestSent is checked first, so a profile with both flags
                // true shows "Interest sent" with no button. The Connect button appears only when
                // neither flag is true.
                when {
                    profile.interestSent -> {
                        // This branch shows a static pill instead of a button, so onConnect cannot
                        // be triggered again once interest has been sent.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(sageLight, AuraShape.pill)
                                .padding(vertical = 18.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("Interest sent", color = sageGreen,
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(10.dp))
                        Caption("We'll tell you if it's mutual. Nothing is shared until then.")
                    }

                    profile.theyAreInterested -> {
                        // They already opted in, so accepting opens the chat.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(sageLight, AuraShape.card)
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text(
                                "${profile.displayName} is already interested in you.",
                                color = sageDark, fontSize = 13.sp, lineHeight = 20.sp,
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        // Accept and Connect call the same onConnect callback; this screen only
                        // changes the wording. sending puts the button into its loading state.
                        AuraButton("Accept", onConnect, loading = sending)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "This opens the chat for both of you.",
                            color = mutedText, fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    else -> {
                        AuraButton("Connect", onConnect, loading = sending)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "They won't know unless you both connect.",
                            color = mutedText, fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                Spacer(Modifier.height(28.dp))
                // The report link sits after the when, so it is shown whichever action state
                // applies.
                Text(
                    "Report this profile",
                    color = mutedText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onReport)
                )
                Spacer(Modifier.height(40.dp))
            }
        }

        // Back sits over the image, not on a header bar.
        Box(
            Modifier
                .padding(16.dp)
                .size(38.dp)
                .background(Color.Black.copy(alpha = 0.35f), CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            // The back Box takes the parent Box's default top-start alignment, inset 16 dp. The 35
            // percent black circle keeps the white glyph readable over any photo.
            Text("‹", color = Color.White, fontSize = 24.sp)
        }
    }
}

/** Swipeable photos, full-bleed at the top of the page. */
@Composable
private fun Gallery(profile: MatchProfile) {
    // With no photos, a plain sageLight block at the same 0.85 aspect ratio holds the page's
    // height. The early return also skips creating pager state.
    if (profile.photos.isEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.85f)
                .background(sageLight)
        )
        return
    }
    // The page count lambda reads photos.size, so the pager has exactly one page per photo URL.
    // Each page loads its image with AsyncImage, cropped to fill.
    val pager = rememberPagerState { profile.photos.size }
    Box {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth().aspectRatio(0.85f)
        ) { page ->
            AsyncImage(
                model = profile.photos[page],
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Dots are drawn only when there is more than one photo, because a single dot would give
        // no information.
        if (profile.photos.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                for (i in profile.photos.indices) {
                    // Reading pager.currentPage here recomposes the dots as the user swipes. For
                    // example, with three photos on the second page, the middle dot is 8 dp and
                    // solid white, and the outer two are 6 dp at half opacity.
                    Box(
                        Modifier
                            .size(if (i == pager.currentPage) 8.dp else 6.dp)
                            .background(
                                if (i == pager.currentPage) Color.White
                                else Color.White.copy(alpha = 0.5f),
                                CircleShape
                            )
                    )
                }
            }
        }
    }
}

/**
 * Interests emits its children directly into the caller's Column. The caller adds 28 dp above and
 * 36 dp below it even when this function draws nothing.
 */
@Composable
private fun Interests(profile: MatchProfile) {
    // When both hobby lists are empty the whole section returns early, including the "Interests"
    // caption.
    if (profile.sharedHobbies.isEmpty() && profile.otherHobbies.isEmpty()) return

    Caption("Interests")
    Spacer(Modifier.height(10.dp))

    // Shared hobbies come first, styled in sageGreen. The 16 dp spacer after them separates the
    // two groups, and it is added only when this group is shown.
    if (profile.sharedHobbies.isNotEmpty()) {
        Text(
            "You both like",
            color = sageGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        TagCloud(profile.sharedHobbies, shared = true)
        Spacer(Modifier.height(16.dp))
    }

    if (profile.otherHobbies.isNotEmpty()) {
        Text("Also into", color = mutedText, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // No spacer follows the last group, because the caller's 36 dp spacer comes next.
        TagCloud(profile.otherHobbies, shared = false)
    }
}

/**
 * FlowRow is marked ExperimentalLayoutApi, hence the opt-in. It places tags left to right and
 * wraps them onto new lines as the width runs out, with 8 dp gaps in both directions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagCloud(ids: List<String>, shared: Boolean) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (id in ids) {
            // Each id is turned into display text by hobbyLabel. Shared tags get a sageLight fill,
            // sageGreen border and softText, while the rest get a white fill, lineColor border and
            // mutedText.
            Text(
                text = id.hobbyLabel(),
                color = if (shared) softText else mutedText,
                fontSize = 13.sp,
                modifier = Modifier
                    .background(if (shared) sageLight else Color.White, AuraShape.pill)
                    .border(
                        1.dp,
                        if (shared) sageGreen else lineColor,
                        AuraShape.pill,
                    )
                    .padding(horizontal = 14.dp, vertical = 9.dp)
            )
        }
    }
}
