/*
 * Tests the settings screen, opened from AppRule's menu: it shows the signed-in email, the plan
 * and the month's usage. A step-ceiling choice and a toggle must survive a trip to Home and back.
 * Signing out must lead to the sign-in screen.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose

    @Test
    fun showsAccountPlanAndUsageAndKeepsPreferences() {
        app.menu("Account & settings")
        app.waitFor(app.email!!)
        app.waitFor("Free plan")
        // 0 cloud minutes used out of the free plan's 30.
        app.waitFor("Cloud minutes 0 / 30")
        app.tap("50")
        // kept polls until "50" reads as selected, and is reused after coming back from Home.
        val kept = { c.waitUntil(5_000) { runCatching { c.onNodeWithText("50").assertIsSelected() }.isSuccess } }
        kept()
        // onNode needs exactly one toggleable node here, or the action throws.
        c.onNode(isToggleable()).performScrollTo().performClick()
        c.waitUntil(5_000) { runCatching { c.onNode(isToggleable()).assertIsOn() }.isSuccess }
        app.drawer("Home")
        app.menu("Account & settings")
        app.waitFor("Step ceiling")
        kept()
        c.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun signOutReturnsToSignIn() {
        app.menu("Account & settings")
        app.tap("Sign out")
        app.waitFor("Welcome back")
    }
}
