package ai.obrerel.app.data

import ai.obrerel.app.data.Repo.resolvePlan

// Build a Meter from the resolved plan limits plus a monthly usage snapshot.
internal fun buildMeter(account: Account?, usage: Usage?, plan: Map<String, Any>, monthId: String): Meter {
    val limits = resolvePlan(plan, account)
    // Lifetime plans count the account's running total; other plans count this month's cloud usage.
    val lifetimeUsed = if (limits.lifetime) {
        account?.lifetimeCloud ?: 0L
    } else {
        // A missing usage or account counts as 0.
        usage?.cloud ?: 0L
    }
    // Cloud allowance is the plan's cloud plus the account's bonus cloud.
    return Meter(
        plan = limits,
        month = monthId,
        cloudUsed = lifetimeUsed,
        cloudCap = limits.cloud + (account?.bonusCloud ?: 0),
        extension = usage?.extension ?: 0,
        desktop = usage?.desktop ?: 0,
        browserCap = limits.browser.toLong(),
    )
}
