/*
 * Tests Repo without the UI. Its flows follow the signed-in user's documents and empty on
 * sign-out. buildMeter and resolvePlan turn an account, a month's usage and a plan catalogue into
 * quota numbers. Writes go straight to Firestore and are not awaited, so waitUntil polls the
 * flows.
 */
package ai.obrerel.app.data

import ai.obrerel.app.signInFresh
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    /**
     * Polls cond every 20 ms; past 5 s, check throws IllegalStateException("timed out").
     */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test
    fun flowsFollowTheSignedInUserAndClearOnSignOut() {
        signInFresh()
        val me = FirebaseFirestore.getInstance().collection("users").document(Repo.uid!!)
        me.collection("runs").document("r1").set(mapOf("prompt" to "find flats", "startedAt" to 5))
        me.collection("runs").document("r2").set(mapOf("prompt" to "read mail", "startedAt" to 9))
        // Runs come newest first by startedAt, so r2 (9) precedes r1 (5). loaded gains "runs" once
        // that collection's listener has delivered.
        waitUntil { Repo.runs().value.map { it.id } == listOf("r2", "r1") && "runs" in Repo.loaded.value }
        // prefs is a map on the user document itself; maxSteps 50 and smartRouting true become
        // Prefs(50, true).
        me.set(mapOf("prefs" to mapOf("maxSteps" to 50, "smartRouting" to true)))
        waitUntil { Repo.prefs().value == Prefs(50, true) }
        Repo.signOut()
        // Sign-out empties every flow checked here: runs become empty, the loaded set becomes
        // empty, and prefs goes back to null.
        waitUntil { Repo.runs().value.isEmpty() && Repo.loaded.value.isEmpty() && Repo.prefs().value == null }
    }

    @Test
    fun meterResolvesThePlanAndCountsUsage() {
        val plans = mapOf(
            "free" to mapOf("label" to "Free", "cloud" to 30L, "browser" to 300L),
            "guest" to mapOf("label" to "Guest", "cloud" to 5L, "lifetime" to true),
        )
        // A monthly plan counts this month's cloud minutes; bonus minutes raise the cap.
        val m = buildMeter(Account("free", bonusCloud = 10, lifetimeCloud = 99), Usage(cloud = 7, extension = 2, desktop = 1), plans, "2026-12")
        // Worked numbers: the cap is 30 + bonus 10 = 40, and browser usage is extension 2 +
        // desktop 1 = 3. lifetimeCloud 99 is ignored on a monthly plan.
        assertEquals(listOf(7L, 40L, 300L, 3L), listOf(m.cloudUsed, m.cloudCap, m.browserCap, m.browserUsed))
        // A lifetime plan counts the account's running total instead.
        val g = buildMeter(Account("guest", lifetimeCloud = 6), Usage(cloud = 1), plans, "2026-12")
        assertEquals(6L, g.cloudUsed)
        // 6 used against the guest cap of 5 is exhausted, and the fraction stops at 1 rather than
        // 1.2.
        assertTrue(g.cloudExhausted && g.cloudFraction == 1f)
        // No account means the free plan; a plan missing from the catalogue gets the free defaults.
        assertEquals("Free", Repo.resolvePlan(plans, null).label)
        assertEquals(PlanLimits(), Repo.resolvePlan(plans, Account("gold")))
    }
}
