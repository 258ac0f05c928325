/*
 * Draws a score as a circular ring or as a horizontal bar. Both clamp the score to 0–100 for the
 * drawn fill, but print the number as it was given.
 */
package com.privelor.aavam.match

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

/** The 0–100 score as a ring filled clockwise from the top, with the number inside; sizes in dp. */
@Composable
fun ScoreRing(score: Int, color: Color, size: Int, strokeWidth: Int) {
    // The box fixes the ring's size and centres the number over the canvas.
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        // The canvas is inset by half the stroke width because a stroke straddles its path. With
        // size 120 and stroke 8, the arc path sits 4dp in, so the stroke spans 0–8dp and stays
        // inside the box.
        Canvas(Modifier.fillMaxSize().padding((strokeWidth / 2f).dp)) {
            val stroke = Stroke(strokeWidth.dp.toPx())
            // The full grey track is drawn first so the coloured arc lands on top of it.
            drawArc(lineColor, 0f, 360f, useCenter = false, style = stroke)
            // The arc starts at -90 degrees, which is the top, and sweeps 3.6 degrees per point. A
            // score of 75 sweeps 270 degrees, and 150 is clamped to a full 360.
            drawArc(color, -90f, 3.6f * score.coerceIn(0, 100), useCenter = false, style = stroke)
        }
        // The font size is a quarter of the ring, so a ring of 120 gets 30sp.
        Text("$score", color = color, fontSize = (size / 4).sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One pillar: its name and score over a bar filled to the score. */
@Composable
fun PillarBar(label: String, score: Int, color: Color) {
    Column(Modifier.fillMaxWidth()) {
        Row {
            Text(label, color = softText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text("$score", color = mutedText, fontSize = 13.sp)
        }
        Spacer(Modifier.height(6.dp))
        // The pill track spans the full width, and the inner box covers score/100 of it. A score
        // of 40 fills 0.4; clamping keeps the fraction within 0–1.
        Box(Modifier.fillMaxWidth().height(6.dp).background(sageLight, AuraShape.pill)) {
            Box(
                Modifier.fillMaxWidth(score.coerceIn(0, 100) / 100f).fillMaxHeight()
                    .background(color, AuraShape.pill)
            )
        }
    }
}
