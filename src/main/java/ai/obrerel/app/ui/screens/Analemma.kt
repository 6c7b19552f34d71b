package ai.obrerel.app.ui.screens

import ai.obrerel.app.R
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/** The onboarding titles' face (res/font/ayra.ttf). */
val Ayra = FontFamily(Font(R.font.ayra))

/**
 * The analemma: the figure-eight the sun traces in the sky over a year, drawn as a line in the
 * accent colour with the sun as a mint dot. "ready" is the state the app shows.
 */
@Composable
fun Analemma(state: String, size: Dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val path = Path()
        // x follows sin(2t) at half the height's swing, y follows sin(t): one loop per half year.
        for (i in 0..96) {
            val t = i / 96f * 2f * PI.toFloat()
            val x = w / 2f + sin(2f * t) * w * 0.18f
            val y = h / 2f - sin(t) * h * 0.42f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, ThemeColors.accent, style = Stroke(1.6.dp.toPx()))
        if (state == "ready") drawCircle(ThemeColors.mint, radius = 4.dp.toPx(), center = Offset(w / 2f, h / 2f - h * 0.42f))
    }
}
