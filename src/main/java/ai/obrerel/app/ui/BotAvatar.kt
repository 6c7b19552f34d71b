/*
 * Draws an animated avatar on a Compose Canvas, with all shapes given in 64-unit grid coordinates
 * that a single scale maps onto the canvas. BotAvatar resolves the colour and feature, takes
 * looping 0-to-1 progress values from one infinite transition, and while drawing eases them
 * through sample into offsets, scales and alphas. Paint order sets the layering: the feature drawn
 * behind the body first, then the body and its sheen, then the eyes and specs, and the orbit ring
 * and orbiters last. The drawing helpers keep no state and get their colours and progress values
 * as parameters.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Bot avatar drawn as a vector mark on a 64-unit grid, with an optional
 * accessory feature and looping animations.
 */

val botFeatures = listOf(
    "plain", "antenna", "ears", "tuft", "halo", "specs", "spark", "orbit", "cloud", "sparkle"
)
/**
 * Set form of the public list, used to check the requested feature; any name outside it is drawn
 * as "plain".
 */
private val FEATURES = botFeatures.toSet()
/**
 * Rounded-square body spanning 5..59 on both axes, so it is centred on (32, 32) with a 5-unit
 * margin on each side.
 */
private val bodyPath = Path().apply {
    moveTo(32f, 5f)
    cubicTo(51f, 5f, 59f, 13f, 59f, 32f)
    cubicTo(59f, 51f, 51f, 59f, 32f, 59f)
    cubicTo(13f, 59f, 5f, 51f, 5f, 32f)
    cubicTo(5f, 13f, 13f, 5f, 32f, 5f)
    close()
}

/**
 * Every parameter is a string key or flag, and unknown keys fall back to defaults instead of
 * failing. The one Path shared by all avatars is only read here, never changed.
 */
@Composable
fun BotAvatar(
    feature: String = "plain",
    color: String = "sea",
    size: Dp = 44.dp,
    bobbing: Boolean = false,
    animated: Boolean = true,
    accent: String? = null,
    modifier: Modifier = Modifier
) {
    // An unknown colour name falls back to "sea"; the !! throws if the theme map has no "sea"
    // entry either.
    val hue = ThemeColors.botColors[color] ?: ThemeColors.botColors["sea"]!!
    val key = if (FEATURES.contains(feature)) feature else "plain"
    // Per-avatar phase offset for the blink, so avatars with different
    // tones or features don't blink in lockstep
    val t = rememberInfiniteTransition(label = "bot")
    // Gives a delay from 0 to 3900 ms in steps of 100. For colour "sea" and feature "plain": 's'
    // is 115, plus 5 * 13 = 180, 180 % 40 = 20, so the delay is 2000 ms. The value is recomputed
    // only when colour or feature changes.
    val seed = remember(color, key) {
        ((color.firstOrNull()?.code ?: 0) + key.length * 13) % 40 * 100
    }
    // The seed goes to the tween's delayMillis. Each animation is created only when its flag
    // holds; the rest stay null and the draw code then uses a fixed default value.
    val blink = if (animated) loop(t, 5200, "blink", seed) else null
    val spin = if (animated && key == "orbit") loop(t, 4200, "spin") else null
    val engulf = if (animated && key == "orbit") loop(t, 5500, "fade") else null
    // Feature-specific motion: the spark flickers, the cloud drifts,
    // the sparkle's stars twinkle
    val flicker = if (animated && key == "spark") loop(t, 2400, "flicker") else null
    val drift = if (animated && key == "cloud") loop(t, 7000, "drift") else null
    val twinkle = if (animated && key == "sparkle") loop(t, 2600, "twinkle") else null
    // Optional resting motion: a slow bob and an occasional eye glance
    val bob = if (animated && bobbing) loop(t, 4600, "bob") else null
    val glance = if (animated && bobbing) loop(t, 8500, "glance") else null
    // The bob distance is a fixed 1.6 dp in pixels and is applied outside the grid scale, so the
    // motion is the same size at any avatar size.
    val bobPx = with(LocalDensity.current) { 1.6.dp.toPx() }

    // The size modifier is applied before the caller's modifier, so the caller's modifiers follow
    // it in the chain.
    Canvas(Modifier.size(size).then(modifier)) {
        val isOrbit = key == "orbit"
        val tilt = if (isOrbit) -3f else 0f // shift that centres the 64-unit mark in the 70-unit orbit viewport
        // Pixels per grid unit. For a 44 dp avatar at density 2 (88 px): 88 / 64 = 1.375 normally,
        // or 88 / 70 ≈ 1.257 for orbit.
        val s = this.size.minDimension / (if (isOrbit) 70f else 64f) // orbit avatars use a 70-unit viewport to leave room for the ring
        // Two darker shades of the same hue: ink keeps 82% of each channel for strokes, inkDeep
        // keeps 28% for the eyes and specs.
        val ink = hue.darken(0.82f)
        val inkDeep = hue.darken(0.28f)

        // Breathing bob
        val by = bob?.let { -it.value.sample(0f to 0f, 0.5f to 1f, 1f to 0f) * bobPx } ?: 0f
        // by peaks at -bobPx at the middle of the cycle, so the avatar rises 1.6 dp and settles
        // back once per loop.
        withTransform({ translate(0f, by) }) {
            // For orbit, -tilt * s moves the mark 3 grid units right and down, which centres 64
            // units inside the 70-unit viewport (3 + 64 + 3). Scaling after the translate means
            // all drawing below uses grid units.
            withTransform({
                val o = -tilt * s
                translate(o, o)
                scale(s, s, Offset.Zero)
            }) {
            // Behind-the-head accessories render first → body paints over them
            drawFeatureBehind(key, hue, ink, flicker?.value ?: 0f, drift?.value ?: 0f, twinkle?.value ?: 0f)
            drawPath(bodyPath, hue)
            // Translucent white oval over the upper part of the body that acts as a highlight.
            drawOval(
                Color.White.copy(alpha = 0.14f),
                topLeft = Offset(13f, 10f), size = Size(38f, 24f)
            )

            // Eyes, shifted sideways by the glance and squashed by the blink
            val shift = glance?.let {
                // Eyes stay put until 22% of the cycle, look left 2 units, then right 2.2 units,
                // and are back at rest by 84%.
                it.value.sample(0f to 0f, 0.22f to 0f, 0.32f to -2f, 0.46f to -2f, 0.56f to 2.2f, 0.72f to 2.2f, 0.84f to 0f, 1f to 0f)
            } ?: 0f
            // Flat at 1 for the first 91% of the cycle, so a 5200 ms loop spends about 470 ms
            // closing to 12% height and reopening.
            val blinkSquash = (blink?.value ?: 0f).sample(0f to 1f, 0.91f to 1f, 0.955f to 0.12f, 1f to 1f)
            withTransform({ translate(shift, 0f) }) {
                // The pivot y of 35 is the eyes' vertical centre (29.7 + 10.6 / 2), so the blink
                // squashes toward the middle rather than the top.
                withTransform({ scale(1f, blinkSquash, Offset(32f, 35f)) }) {
                    for (cx in listOf(24.5f, 39.5f)) {
                        drawOval(inkDeep, topLeft = Offset(cx - 4.1f, 29.7f), size = Size(8.2f, 10.6f))
                    }
                    // The white glints sit 1.5 units left of and above each eye's centre.
                    for (cx in listOf(23f, 38f)) {
                        drawCircle(Color.White.copy(alpha = 0.9f), 1.25f, Offset(cx, 32.6f))
                    }
                }
                // Specs sit inside the glance shift but outside the blink scale, so they follow
                // the eyes sideways but never squash.
                if (key == "specs") drawSpecs(inkDeep)
            }

            // Orbit ring and orbiters drawn over the body
            if (key == "orbit") drawOrbit(spin?.value ?: 0f, engulf?.value ?: 0.5f, accent == "accent")
        }
        }
    }
}

/**
 * Returns a float going linearly from 0 to 1 over ms milliseconds and jumping back to 0 to
 * restart.
 */
@Composable
private fun loop(transition: InfiniteTransition, ms: Int, label: String, delay: Int = 0): State<Float> =
    transition.animateFloat(
        0f, 1f,
        InfiniteRepeatableSpec(tween(ms, delayMillis = delay, easing = LinearEasing), RepeatMode.Restart),
        label = label
    )

/**
 * Eases the receiver through ascending (t, value) stops with a smoothstep curve in each segment.
 * Example: 0.25 between (0, 0) and (1, 10) gives f = 0.25, f²(3 − 2f) = 0.15625, result 1.5625.
 * Inputs outside every segment return the last stop's value, and an empty stop list throws on
 * last().
 */
private fun Float.sample(vararg stops: Pair<Float, Float>): Float {
    for (i in 0 until stops.size - 1) {
        val (t0, v0) = stops[i]
        val (t1, v1) = stops[i + 1]
        if (this in t0..t1) {
            // A zero-width segment would divide by zero, so it jumps straight to the later value.
            if (t1 == t0) return v1
            val f = (this - t0) / (t1 - t0)
            return v0 + (v1 - v0) * (f * f * (3 - 2 * f)) // smoothstep-eased between control points
        }
    }
    return stops.last().second
}

/**
 * Scales only the RGB channels, so k below 1 darkens and alpha is unchanged.
 */
private fun Color.darken(k: Float) = Color(red * k, green * k, blue * k, alpha)

/**
 * Draws the accessory parts that the body then paints over; "plain", "specs" and unknown keys draw
 * nothing here.
 */
private fun DrawScope.drawFeatureBehind(
    key: String,
    hue: Color,
    ink: Color,
    flicker: Float,
    drift: Float,
    twinkle: Float
) {
    when (key) {
        // A stalk with a ball on top
        "antenna" -> {
            drawLine(
                ink, Offset(32f, 8f), Offset(32f, 2.5f),
                strokeWidth = 2.4f, cap = StrokeCap.Round
            )
            drawCircle(hue, 2.7f, Offset(32f, 2.6f))
        }
        "ears" -> {
            // Ear circles centred at y = 10 overlap the body's upper corners, so only their outer
            // part stays visible.
            drawCircle(hue, 6.5f, Offset(16f, 10f))
            drawCircle(hue, 6.5f, Offset(48f, 10f))
        }
        // Halo floating above
        "halo" ->
            drawOval(
                hue.copy(alpha = 0.8f),
                topLeft = Offset(20f, 0.8f), size = Size(24f, 6.4f),
                style = Stroke(2f)
            )
        "tuft" -> {
            val p = Path().apply {
                moveTo(32f, 7f)
                cubicTo(30f, 1f, 37f, 1f, 34f, 6f)
            }
            drawPath(p, ink, style = Stroke(2.6f, cap = StrokeCap.Round))
        }
        // A puff above the head, drifting side to side
        "cloud" -> {
            // Side-to-side sway of ±2.4 units; dy dips 0.4 at both quarter points, lifting the
            // cloud twice per cycle.
            val dx = drift.sample(0f to 0f, 0.25f to 2.4f, 0.5f to 0f, 0.75f to -2.4f, 1f to 0f)
            val dy = drift.sample(0f to 0f, 0.25f to -0.4f, 0.5f to 0f, 0.75f to -0.4f, 1f to 0f)
            withTransform({ translate(dx, dy) }) {
                drawOval(hue, Offset(19.6f, 3.8f), Size(10.8f, 8.4f))
                drawOval(hue, Offset(26.4f, 1.4f), Size(13.2f, 10f))
                drawOval(hue, Offset(35.5f, 4.4f), Size(10f, 8f))
                drawRoundRect(hue, Offset(20f, 8f), Size(22f, 4.6f), CornerRadius(2.3f))
            }
        }
        // Faint ring behind the body
        "orbit" ->
            drawOval(
                Color.White.copy(alpha = 0.09f),
                topLeft = Offset(-1f, 20.5f), size = Size(66f, 23f),
                style = Stroke(1f)
            )
        // A flickering spark above the head
        "spark" -> {
            // The bolt stretches wide as it shrinks vertically, then the reverse, with opacity
            // pulsing between 0.9 and 1.
            val sx = flicker.sample(0f to 1f, 0.45f to 1.12f, 0.7f to 0.96f, 1f to 1f)
            val sy = flicker.sample(0f to 1f, 0.45f to 0.94f, 0.7f to 1.03f, 1f to 1f)
            val op = flicker.sample(0f to 0.95f, 0.45f to 1f, 0.7f to 0.9f, 1f to 0.95f)
            // The pivot (32, 12) is the bolt's bottom tip, so the flicker grows from where it
            // meets the head.
            withTransform({ scale(sx, sy, Offset(32f, 12f)) }) {
                val bolt = Path().apply {
                    moveTo(32f, 0.5f)
                    cubicTo(36f, 4.6f, 36f, 8.6f, 32f, 12f)
                    cubicTo(28f, 8.6f, 28f, 4.6f, 32f, 0.5f)
                    close()
                }
                val core = Path().apply {
                    moveTo(32f, 3.8f)
                    cubicTo(34.2f, 6.2f, 34.2f, 8.8f, 32f, 11f)
                    cubicTo(29.8f, 8.8f, 29.8f, 6.2f, 32f, 3.8f)
                    close()
                }
                drawPath(bolt, hue.copy(alpha = op))
                drawPath(core, Color.White.copy(alpha = op * 0.55f))
            }
        }
        // Two four-pointed stars twinkling out of phase
        "sparkle" -> {
            // The two stars' alphas mirror each other: at 0 the left star is full and the right
            // faint, at 0.5 it is reversed.
            val oa = twinkle.sample(0f to 1f, 0.5f to 0.15f, 1f to 1f)
            val ob = twinkle.sample(0f to 0.15f, 0.5f to 1f, 1f to 0.15f)
            drawPath(
                star(13f, 11f, 14.2f, 6f, 15.4f, 11f, 20f, 12.2f, 15.4f, 13.4f, 14.2f, 18f, 13f, 13.4f, 8.4f, 12.2f),
                hue.copy(alpha = oa)
            )
            drawPath(
                star(50f, 7f, 50.8f, 4f, 51.6f, 7f, 54.6f, 7.8f, 51.6f, 8.6f, 50.8f, 11.6f, 50f, 8.6f, 47f, 7.8f),
                hue.copy(alpha = ob)
            )
        }
    }
}

/**
 * Takes flat x, y pairs in order and joins them into a closed polygon; an odd count of numbers
 * would index past the array.
 */
private fun star(vararg xy: Float): Path = Path().apply {
    moveTo(xy[0], xy[1])
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

/** Three orbiters circling a flattened, tilted ring that pulses in opacity */
private fun DrawScope.drawOrbit(spin: Float, fade: Float, accent: Boolean) {
    // With accent the ring and first orbiter use the theme accent; otherwise white and fixed
    // colours.
    val ring = if (accent) ThemeColors.accent else Color.White
    val p1 = if (accent) ThemeColors.accent else Color(0xFFF4A9E0)
    val p2 = Color(if (accent) 0xFFCFCABB else 0xFF8FB3FF)
    val p3 = Color(if (accent) 0xFFFFFDF6 else 0xFFC4B5FD)
    // When not animated the caller passes 0.5 here, which gives full opacity.
    val opacity = fade.sample(0f to 0.32f, 0.5f to 1f, 1f to 0.32f)
    // These steps apply to points in reverse order of the calls: y is squashed to 35%, moved down
    // 20.8 (32 × 0.35 + 20.8 = 32, so the centre stays put), rotated, then shrunk by 0.86 about
    // the centre. The radius-33 circle becomes an ellipse about 28.4 by 9.9 units.
    withTransform({
        // Shrink about the centre, tilt, then flatten the circle into an ellipse
        translate(32f, 32f)
        scale(0.86f, 0.86f, Offset.Zero)
        translate(-32f, -32f)
        rotate(-20f, Offset(32f, 32f))
        translate(0f, 20.8f)
        scale(1f, 0.35f, Offset.Zero)
    }) {
        drawCircle(
            ring.copy(alpha = 0.16f * opacity),
            radius = 33f,
            center = Offset(32f, 32f),
            style = Stroke(1.3f)
        )
        // Orbiters sit 120° apart with shrinking radii; spin turns the whole set once per cycle.
        listOf(
            Triple(0f, 3f, p1), Triple(120f, 2.5f, p2), Triple(240f, 2.2f, p3)
        ).forEach { (phase, r, color) ->
            val a = Math.toRadians((360f * spin + phase).toDouble())
            // Positions are computed on the unflattened circle, so the shared transform carries
            // each orbiter along the ellipse.
            drawCircle(
                color.copy(alpha = opacity),
                radius = r,
                center = Offset(cos(a).toFloat() * 33f + 32f, sin(a).toFloat() * 33f + 32f)
            )
        }
    }
}

/** Spectacles: two tinted lenses with rims, a bridge, arms and a glint */
private fun DrawScope.drawSpecs(ink: Color) {
    // Lenses share the eyes' centres, and their radius 7.8 sets the arm start points at 24.5 − 7.8
    // and 39.5 + 7.8.
    listOf(24.5f, 39.5f).forEach { cx ->
        drawCircle(Color.White.copy(alpha = 0.07f), radius = 7.8f, center = Offset(cx, 35f))
        drawCircle(ink, radius = 7.8f, center = Offset(cx, 35f), style = Stroke(2.1f))
    }
    val bridge = Path().apply {
        moveTo(29.8f, 32.6f)
        quadraticBezierTo(32f, 30.8f, 34.2f, 32.6f)
    }
    drawPath(bridge, ink, style = Stroke(2.1f, cap = StrokeCap.Round))
    drawLine(ink, Offset(16.7f, 33.6f), Offset(12.2f, 31.9f), strokeWidth = 2.1f, cap = StrokeCap.Round)
    drawLine(ink, Offset(47.3f, 33.6f), Offset(51.8f, 31.9f), strokeWidth = 2.1f, cap = StrokeCap.Round)
    // Short curved glint on the upper right of the right lens.
    val glint = Path().apply {
        moveTo(42.5f, 30.4f)
        quadraticBezierTo(44.3f, 30.9f, 44.9f, 33f)
    }
    drawPath(glint, Color.White.copy(alpha = 0.55f), style = Stroke(1.3f, cap = StrokeCap.Round))
}
