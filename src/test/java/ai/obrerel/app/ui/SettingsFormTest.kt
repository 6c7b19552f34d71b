/*
 * Tests SettingsForm alone under a bare compose rule. values is the observable map the form
 * writes, and changes counts its onChange calls. ComposeHost registers the host activity with
 * Robolectric's package manager. The RuleChain then runs it before MainThreadWork and before the
 * compose rule starts that activity. type() finds a text field by its index among the nodes that
 * accept text.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.MainThreadWork
import ai.obrerel.app.data.Field
import ai.obrerel.app.data.TierOption
import ai.obrerel.app.ui.screens.SettingsForm
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** createComposeRule's host activity is not in the app's manifest: register it first. */
object ComposeHost : ExternalResource() {
    /**
     * The trailing Unit makes before() return Unit, as the override needs.
     */
    override fun before() = ApplicationProvider.getApplicationContext<android.app.Application>().let {
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java)); Unit
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsFormTest {
    val rule = createComposeRule()
    /**
     * outerRule runs first, so the activity is registered before createComposeRule launches it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeHost).around(MainThreadWork()).around(rule)
    private val values = mutableStateMapOf<String, Any?>()
    private var changes = 0

    private fun form(vararg f: Field) = rule.setContent { SettingsForm(f.toList(), values) { changes++ } }
    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(s)

    @Test
    fun numberKeepsDigitsAsLongElseText() {
        form(Field("n", "N", "number"))
        // "1,200" keeps only its digits and becomes 1200L; "-5" loses its minus and becomes 5L;
        // "abc" has no digits and stays text. Each replacement counts one change, 3 in all.
        type(0, "1,200"); assertEquals(1200L, values["n"])
        type(0, "-5"); assertEquals(5L, values["n"])
        type(0, "abc"); assertEquals("abc", values["n"])
        assertEquals(3, changes)
    }

    @Test
    fun tierWritesItsCompanionsFirstSilentlyThenOnPick() {
        val tiers = listOf(TierOption("lo", "Low", set = mapOf("x" to 1)), TierOption("hi", "High", set = mapOf("x" to 5, "y" to "z")))
        form(Field("t", "T", "tiers", tiers = tiers, default = "lo"))
        rule.waitForIdle()
        // On first composition the default tier "lo" and its companion x=1 are written without any
        // onChange call. Picking High writes t, x and y but calls onChange only once.
        assertEquals(mapOf("t" to "lo", "x" to 1), values.toMap()); assertEquals(0, changes)
        rule.onNodeWithText("High").performClick()
        assertEquals(mapOf("t" to "hi", "x" to 5, "y" to "z"), values.toMap()); assertEquals(1, changes)
    }

    @Test
    fun tagsAddTrimmedOnceAndRemove() {
        form(Field("g", "G", "tags"))
        // " alpha " is added trimmed, the second "alpha" is ignored as a duplicate and the blank
        // entry is ignored. So the changes are 2 adds plus 1 remove, 3 in all.
        for (t in listOf(" alpha ", "alpha", "beta", "  ")) { type(0, t); rule.onAllNodesWithText("Add").onFirst().performClick() }
        assertEquals(listOf("alpha", "beta"), values["g"])
        // The remove control is the clickable node that sits beside the "alpha" text.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("alpha"))).performClick()
        assertEquals(listOf("beta"), values["g"]); assertEquals(3, changes)
    }
}
