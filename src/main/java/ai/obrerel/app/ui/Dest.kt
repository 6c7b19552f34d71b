package ai.obrerel.app.ui

/** Dashboard destinations with their display labels. */
enum class Dest(val label: String) { Home("Home"), Activity("Activity"), Identities("Identities"), Settings("Settings") }
