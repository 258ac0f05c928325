/*
 * Draws the top chrome of a feed: a header row with a title between two circular icon buttons, a
 * dropdown whose rows depend on which header menu is open, a scaffold that layers a menu over the
 * feed behind a tap catcher, and a Sent/Received bar with count badges. None of these holds state.
 * Callers own the current HeaderMenu value, pass it to the header, sheet and scaffold, and change
 * it through onToggle and onDismissMenu. FeedScaffold's menu slot takes any composable, so the
 * sheet's placement comes from the scaffold's padding.
 */
package com.privelor.aavam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta

/** Gold used for the Received badge. */
private val TierGold = Color(0xFFC8A15A)

/*
 * The shared chrome that frames a tab's feed — the header (your profile/settings
 * icons + title) and the dropdown menu it opens.
 */

/**
 * The header row: the profile icon on the left, the tab title, and the settings
 * icon on the right. Tapping either icon toggles its menu via [onToggle].
 */
@Composable
fun FeedHeader(
    title: String,
    open: HeaderMenu,
    onToggle: (HeaderMenu) -> Unit,
) {
    // Both buttons are 38dp wide, so SpaceBetween leaves the title centered between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Profile icon → left menu.
        CircleIconButton(
            glyph = "◍",
            active = open == HeaderMenu.PROFILE,
            contentDescription = "Your profile",
            onClick = { onToggle(HeaderMenu.PROFILE) },
        )
        Text(
            text = title,
            color = softText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium,
        )
        // Settings icon → right menu.
        CircleIconButton(
            glyph = "⚙",
            active = open == HeaderMenu.SETTINGS,
            contentDescription = "Settings",
            onClick = { onToggle(HeaderMenu.SETTINGS) },
        )
    }
}

/**
 * The dropdown menu rendered under the header. Nothing draws when [open] is
 * [HeaderMenu.NONE].
 */
@Composable
fun HeaderMenuSheet(
    open: HeaderMenu,
    onEditProfile: () -> Unit,
    onEditPreferences: () -> Unit,
    onHelp: () -> Unit,
    onReport: () -> Unit,
    onSuggest: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // Returning early emits no layout at all, so callers can always include the sheet and let the
    // open value decide.
    if (open == HeaderMenu.NONE) return
    // The fixed-width column sits beside a weight(1f) spacer that takes the leftover width. A
    // leading spacer pushes the column to the right edge for SETTINGS, and a trailing one keeps it
    // at the start for PROFILE.
    Row(modifier = Modifier.fillMaxWidth()) {
        // Align left for the profile menu (under the left icon), right for settings.
        if (open == HeaderMenu.SETTINGS) Spacer(Modifier.weight(1f))
        // The background and the border use the same card shape, so the outline follows the filled
        // corners.
        Column(
            modifier = Modifier
                .width(232.dp)
                .background(Color.White, AuraShape.card)
                .border(1.dp, lineColor, AuraShape.card),
        ) {
            // Dividers go only between rows, so neither menu has a line at its top or bottom edge.
            when (open) {
                HeaderMenu.PROFILE -> {
                    MenuRow("Edit profile", onClick = onEditProfile)
                    MenuDivider()
                    MenuRow("Edit preferences", onClick = onEditPreferences)
                }
                // Delete account comes last and is the only row drawn in terracotta instead of the
                // default softText.
                HeaderMenu.SETTINGS -> {
                    MenuRow("Help", onClick = onHelp)
                    MenuDivider()
                    MenuRow("Report a problem", onClick = onReport)
                    MenuDivider()
                    MenuRow("Suggest a feature", onClick = onSuggest)
                    MenuDivider()
                    MenuRow("Log out", onClick = onSignOut)
                    MenuDivider()
                    MenuRow("Delete account", color = terracotta, onClick = onDeleteAccount)
                }
                // This branch does nothing; the early return above already covers NONE.
                HeaderMenu.NONE -> Unit
            }
        }
        if (open == HeaderMenu.PROFILE) Spacer(Modifier.weight(1f))
    }
}

/**
 * Renders [content] (a feed) with the dropdown [menu] floating on top of it, plus
 * a full-screen catcher that dismisses it on a tap outside.
 */
@Composable
fun FeedScaffold(
    menuOpen: HeaderMenu,
    onDismissMenu: () -> Unit,
    menuTopPadding: Int = 62,
    menuHorizontalPadding: Int = 24,
    menu: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The Box stacks its children in call order. The feed is drawn first, then the catcher, then
    // the menu, so later layers sit on top and receive taps first.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content()
        if (menuOpen != HeaderMenu.NONE) {
            // remember keeps one interaction source across recompositions while the menu stays
            // open. With indication = null, a tap on the catcher shows no ripple.
            val interaction = remember { MutableInteractionSource() }
            // This transparent layer covers the whole feed, so a tap anywhere outside the menu
            // calls onDismissMenu and does not reach the content underneath.
            Box(
                modifier = Modifier.fillMaxSize().clickable(
                    interactionSource = interaction, indication = null, onClick = onDismissMenu,
                ),
            )
            // The paddings are plain Ints turned into dp; with the defaults, the menu starts 62dp
            // from the top and 24dp from each side. This box fills the width, so a weighted spacer
            // inside the menu can still right-align it.
            Box(
                modifier = Modifier.fillMaxWidth().padding(
                    start = menuHorizontalPadding.dp, top = menuTopPadding.dp,
                    end = menuHorizontalPadding.dp, bottom = 0.dp,
                ),
                contentAlignment = Alignment.TopStart,
            ) { menu() }
        }
    }
}

/**
 * Sent ↔ Received rail. Each side carries a count badge; tapping it calls the
 * matching [onSent] / [onReceived].
 */
@Composable
fun InterestsBar(
    sentCount: Int,
    receivedCount: Int,
    onSent: () -> Unit,
    onReceived: () -> Unit,
) {
    // Modifier order matters here. The outer horizontal padding comes before the background, so
    // the card is inset 24dp from each side. The vertical padding comes after the border, so it
    // sits inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .background(Color.White, AuraShape.card)
            .border(1.dp, lineColor, AuraShape.card)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both tabs use weight(1f), so they split whatever width the 1dp divider leaves.
        BarTab(
            label = "Sent", count = sentCount, badge = sageGreen,
            modifier = Modifier.weight(1f), onClick = onSent,
        )
        Box(Modifier.width(1.dp).height(34.dp).background(lineColor))
        BarTab(
            label = "Received", count = receivedCount, badge = TierGold,
            modifier = Modifier.weight(1f), onClick = onReceived,
        )
    }
}

@Composable
private fun BarTab(
    label: String,
    count: Int,
    badge: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The glyph depends only on the label text: exactly "Sent" gets the arrow, and any other label
    // gets the heart.
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge is drawn over the centered glyph. Its start and bottom padding shift the 17dp
        // circle right of and above the glyph's center.
        Box(contentAlignment = Alignment.Center) {
            // Sent shows an outgoing arrow; Received shows a heart.
            Text(
                text = if (label == "Sent") "➜" else "♡",
                color = softText,
                fontSize = 19.sp,
            )
            // A count of zero or less shows no badge.
            if (count > 0) {
                Box(
                    modifier = Modifier
                        .padding(start = 22.dp, bottom = 18.dp)
                        .size(17.dp)
                        .background(badge, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 9 are capped on the badge, so 7 shows "7" and 12 shows "9+".
                    Text(
                        text = if (count > 9) "9+" else count.toString(),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(text = label, color = softText, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun CircleIconButton(
    glyph: String,
    active: Boolean,
    @Suppress("UNUSED_PARAMETER") contentDescription: String,
    onClick: () -> Unit,
) {
    // When active, the fill and the border both turn sageGreen and the glyph turns white. When
    // inactive, the circle is sageLight with a lineColor border and a sageGreen glyph.
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(if (active) sageGreen else sageLight, CircleShape)
            .border(1.dp, if (active) sageGreen else lineColor, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = if (active) Color.White else sageGreen, fontSize = 17.sp)
    }
}

@Composable
private fun MenuRow(label: String, color: Color = softText, onClick: () -> Unit) {
    // clickable comes before padding, so the 16dp and 14dp padding counts as part of the touch
    // target.
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        color = color,
        fontSize = 14.sp,
    )
}

@Composable
private fun MenuDivider() {
    // The padding is applied before the height and background, so the 1dp line stops 16dp short of
    // each side of the menu.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(lineColor))
}
