package com.privelor.aavam.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privelor.aavam.ui.theme.sageGreen

/**
 * Path coordinates assume the 48-unit VIEW below.
 */
private const val SPIRAL = "M24 24 A5 5 0 1 1 19 19 A10 10 0 1 1 14 29 A16 16 0 1 1 30 39"
private const val VIEW = 48f

/** Tapered-stroke endpoints, in the 48-unit viewbox, for diameters 15..60dp. */
private const val DIAM_MIN = 15f
private const val DIAM_MAX = 60f
private const val WIDTH_MIN = 5f    // stroke at DIAM_MIN
private const val WIDTH_MAX = 3f    // stroke at DIAM_MAX

/** Linear between the endpoints, clamped outside the range. */
private fun strokeFor(diameter: Dp): Float {
    val d = diameter.value.coerceIn(DIAM_MIN, DIAM_MAX)
    // Width is in viewbox units and scales with the path. Example: 24dp gives 5 + 9 × (−2) / 45 =
    // 4.6 units.
    return WIDTH_MIN + (d - DIAM_MIN) * (WIDTH_MAX - WIDTH_MIN) / (DIAM_MAX - DIAM_MIN)
}

/**
 * A spiral drawn in one stroke, scaled from a 48-unit viewbox and centred within
 * [diameter].
 *
 * When [strokeWidth] is null the stroke tapers linearly with the rendered
 * [diameter] — [DIAM_MIN]..[DIAM_MAX]dp onto [WIDTH_MIN]..[WIDTH_MAX]. An explicit
 * [strokeWidth] wins.
 */
@Composable
fun CompanionMark(
    modifier: Modifier = Modifier,
    diameter: Dp = 24.dp,
    color: Color = sageGreen,
    strokeWidth: Float? = null,
) {
    // Parsed once per call site; the string is constant, so no keys are needed.
    val path = remember { PathParser().parsePathString(SPIRAL).toPath() }
    val width = strokeWidth ?: strokeFor(diameter)

    Canvas(modifier = modifier.size(diameter)) {
        // The smaller side keeps the whole viewbox visible when the modifier makes the canvas
        // non-square.
        val scale = minOf(size.width, size.height) / VIEW
        val dx = (size.width - VIEW * scale) / 2f
        val dy = (size.height - VIEW * scale) / 2f
        withTransform({
            // Translate comes before scale so dx and dy stay in pixels; reversed, they would be
            // multiplied by scale.
            translate(dx, dy)
            scale(scale, scale, pivot = Offset.Zero)
        }) {
            drawPath(
                path = path,
                color = color,
                style = Stroke(
                    width = width,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}
