package ai.obrerel.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start command (`mvn -q test -Dtest=AppStart`; left out of the normal test run): starts
 * the backend stand-in, launches MainActivity through the real ObrerelApp under Robolectric, and
 * prints the texts the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val app = AppRule(signedIn = false, onboarded = false)

    @Test
    fun start() {
        app.waitFor("Welcome back")
        println("Backend stand-in: ${System.getProperty("obrerel.api")}")
        println("First screen:")
        texts(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            n.children.flatMap { texts(it) }
}
