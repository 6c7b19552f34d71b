/*
 * Tests pieces of the record list in isolation: money's formatting of amounts and ranges,
 * relative's short ages, and which fields RecordCard shows as title and subtitle. The card test
 * composes four RecordCards directly and reads each clickable card's merged texts in order.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.MainThreadWork
import ai.obrerel.app.data.LedgerRecord
import ai.obrerel.app.data.RecordColumn
import ai.obrerel.app.data.Template
import ai.obrerel.app.ui.screens.RecordCard
import ai.obrerel.app.ui.screens.money
import ai.obrerel.app.ui.screens.relative
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentRecordsTest {
    val rule = createComposeRule()
    /**
     * RuleChain orders the rules: ComposeHost outermost, then MainThreadWork, with the compose
     * rule innermost, so the compose rule starts last and stops first.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeHost).around(MainThreadWork()).around(rule)

    @Test
    fun moneyGroupsAmountsAndRanges() {
        assertEquals("$100,000 – $300,000", money("100000-300000"))
        // A leading dollar sign, commas and surrounding spaces are dropped, and "to" separates a
        // range just as "-" does.
        assertEquals("$50,000 – $80,000", money(" $50,000 to 80,000 "))
        assertEquals("$1,500", money("1500"))
        // Text that is not a number comes back as given. So does a 20-digit number, which is
        // larger than a Long can hold.
        assertEquals("about 5k", money("about 5k"))
        assertEquals("99999999999999999999", money("99999999999999999999"))
    }

    @Test
    fun relativeAge() {
        val now = 10_000_000_000L
        // Traced: a time in the future and one 59 s ago both give "now"; 300 000 ms is 5 minutes;
        // then 3 hours, 2 days, and 21 days as 3 weeks.
        assertEquals(listOf("now", "now", "5m", "3h", "2d", "3w"),
            listOf(now + 60_000, now - 59_000, now - 300_000, now - 3 * 3_600_000, now - 2 * 86_400_000, now - 21 * 86_400_000).map { relative(it, now) })
    }

    @Test
    fun titleAndSubtitleChoice() {
        // The jobs template marks role as primary and formats pay as a money range; notes has a
        // single plain column.
        val jobs = Template(statuses = mapOf("new" to "New"), recordColumns = listOf(
            RecordColumn("role", primary = true), RecordColumn("company"), RecordColumn("pay", type = "range", format = "money")))
        val notes = Template(recordColumns = listOf(RecordColumn("note")))
        val cards = listOf(
            jobs to mapOf("role" to "Dev", "company" to "Acme", "pay" to "100000-300000"),
            jobs to mapOf("company" to "Beta", "key" to "b-1"),
            notes to mapOf("note" to "hello", "_label" to "Lbl"),
            notes to mapOf("key" to "k-2"),
        )
        // Cards using the jobs template get status new and the rest an empty status. === compares
        // identity, so only the jobs instance matches.
        rule.setContent { Column { cards.forEach { (t, f) -> RecordCard(LedgerRecord(status = if (t === jobs) "new" else "", fields = f), t, false, {}) {} } } }
        // Each card lists its status chip first: New comes from the template's statuses, otherwise
        // "no status". Without role, company becomes the title and key is shown. For notes, _label
        // is the title, and with nothing else the key stands alone.
        assertEquals(listOf(
            listOf("New", "Dev", "Acme", "$100,000 – $300,000"), listOf("New", "Beta", "b-1"),
            listOf("no status", "Lbl", "hello"), listOf("no status", "k-2"),
        ), rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { n -> n.config[SemanticsProperties.Text].map { it.text } })
    }
}
