/*
 * Shows a four-page introduction and records in shared preferences that it has been seen.
 * OnboardScreen keeps the current page index in remembered state and shows STEPS at that index
 * through a crossfade, with one progress dot per step. The bottom button moves to the next index
 * until the last step. On the last step, or when Skip is pressed, it calls finish, which writes
 * the flag through markOnboarded before invoking onDone. hasOnboarded reads the same flag from the
 * same preferences file, so callers can decide whether to show the screen at all.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.ui.theme.ThemeColors
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * hasOnboarded and markOnboarded share this key and file name, so renaming either makes every
 * existing install read as not onboarded and show the screen again.
 */
private const val KEY_ONBOARDED = "onboarded_v1"
private const val PREFS = "obrerel_prefs"

/**
 * One page of content; a null chips means no chip row is drawn, and cta is the bottom button's
 * label, overridden only by the last step.
 */
private data class Step(
    val icon: String,
    val title: String,
    val body: String,
    val chips: List<String>? = null,
    val cta: String = "Next",
)

/**
 * List order is page order; step indexes straight into it, and both the progress dots and the
 * last-step check take their count from it, so adding or removing an entry needs no other change.
 */
private val STEPS =
    listOf(
        Step(
            icon = "orbit",
            title = "This is Obrerel",
            body =
                "An Astari is an AI that works a computer the way you would — opens pages, reads them, fills " +
                    "things in, clicks. In the cloud it drives a browser; with the desktop app it drives your actual " +
                    "machine. Not an assistant that tells you how to do something. One that goes and does it.",
        ),
        Step(
            icon = "specs",
            title = "Describe it in a sentence",
            body =
                "“Find five remote Kotlin jobs posted this week” is a complete instruction. You watch the " +
                    "browser as it works, see the page it is looking at, and step in whenever you want. Every " +
                    "Astari keeps a record of what it did, so it never repeats itself.",
        ),
        Step(
            icon = "cloud",
            title = "Runs wherever suits",
            body =
                "In our cloud, in your own browser through the extension, or on your own machine with the " +
                    "desktop app — where it is not confined to a browser and can work the whole computer. One " +
                    "account across all of them: start something on your laptop and watch it finish here.",
            chips = listOf("cloud", "your browser", "your computer", "phone"),
        ),
        Step(
            icon = "spark",
            title = "Watch one work",
            body =
                "Pick any of the examples on the home screen and an Astari will get on with it right now — " +
                    "public pages only, nothing to set up and no accounts to connect. It is the quickest way to " +
                    "see whether this is useful to you.",
            cta = "Show me",
        ),
    )

/**
 * getBoolean falls back to false when the key was never written, so a fresh install counts as not
 * onboarded.
 */
internal fun hasOnboarded(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ONBOARDED, false)

internal fun markOnboarded(ctx: Context) {
    // apply() writes to disk in the background, but the in-memory preferences return true at once,
    // so a later hasOnboarded in the same process already sees the flag.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ONBOARDED, true).apply()
}

@Composable
fun OnboardScreen(onDone: () -> Unit) {
    // Held with remember rather than rememberSaveable, so the index survives recomposition but
    // restarts at 0 if the composition is recreated.
    var step by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    // Shared by Skip and the last-step button; the flag is written before onDone so it is stored
    // even if onDone navigates away and removes this screen.
    val finish = {
        markOnboarded(ctx)
        onDone()
    }
    // Only the button label reads s; the animated body reads STEPS[i] from its own state, so a
    // page that is fading out keeps its own text.
    val s = STEPS[step]

    Box(Modifier.fillMaxSize().background(ThemeColors.ground)) {
        // Skip — top-right
        TextButton(onClick = finish, modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 8.dp)) {
            Text("Skip", color = ThemeColors.dim, fontFamily = MaterialTheme.typography.bodyMedium.fontFamily, fontSize = 15.sp)
        }

        // Body
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The new page fades in over 220 ms while the old one fades out over 160 ms; the
            // lambda's i is the index of whichever page is being drawn, not necessarily the
            // current step.
            AnimatedContent(targetState = step, transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) }, label = "onboard-step") { i ->
                val cur = STEPS[i]
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Analemma(state = "ready", size = 78.dp)
                    Spacer(Modifier.height(26.dp))
                    Text("WHAT IT IS", color = ThemeColors.faint, fontFamily = MaterialTheme.typography.labelSmall.fontFamily, fontSize = 10.sp, letterSpacing = 10.sp)
                    Spacer(Modifier.height(18.dp))
                    Text(cur.title, color = ThemeColors.ink, fontFamily = Ayra, fontWeight = FontWeight.Light, fontSize = 28.sp, lineHeight = 30.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(18.dp))
                    Text(cur.body, color = ThemeColors.dim, fontFamily = MaterialTheme.typography.bodyMedium.fontFamily, fontSize = 14.5.sp, lineHeight = 25.sp, textAlign = TextAlign.Center)
                    // Of the four steps, only the third has chips, so only that page gets this
                    // row.
                    if (cur.chips != null) {
                        Spacer(Modifier.height(24.dp))
                        Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                            // A spacer goes before every chip except the first, giving 8 dp gaps
                            // between chips and none at the edges: four chips get three spacers.
                            cur.chips.forEachIndexed { index, chip ->
                                if (index > 0) Spacer(Modifier.width(8.dp))
                                // A 999 dp corner radius is clamped to half the box height, which
                                // gives each chip fully rounded ends.
                                Box(
                                    Modifier
                                        .background(ThemeColors.ground, RoundedCornerShape(999.dp))
                                        .border(1.dp, ThemeColors.lineSoft, RoundedCornerShape(999.dp))
                                        .padding(horizontal = 14.dp, vertical = 7.dp),
                                ) {
                                    Text(chip, color = ThemeColors.ink, fontFamily = MaterialTheme.typography.labelSmall.fontFamily, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bottom: progress + next
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 30.dp, vertical = 34.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each dot is 6 dp high with a 3 dp corner radius, so inactive 6 dp dots are
                // circles and the active 18 dp one is a pill in the accent colour.
                STEPS.indices.forEach { i ->
                    val active = i == step
                    Box(
                        Modifier
                            .height(6.dp)
                            .width(if (active) 18.dp else 6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (active) ThemeColors.accent else ThemeColors.lineSoft),
                    )
                }
            }
            // The weighted spacer takes all remaining width, pushing the button to the right edge.
            Spacer(Modifier.weight(1f))
            // On indexes 0 to 2 a press increments step, and on the last index it calls finish
            // instead, so step never passes lastIndex and STEPS[step] stays in range.
            Button(
                onClick = { if (step < STEPS.lastIndex) step++ else finish() },
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.accent, contentColor = ThemeColors.accentInk),
            ) {
                // Reads "Next" on the first three steps and "Show me" on the last.
                Text(s.cta, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
