package ai.obrerel.app.data

/** A connected app: its toolkit, the profile it belongs to (null = every identity) and its status. */
data class Connection(val toolkit: String = "", val profile: String? = null, val status: String = "")

/** The toolkits the user may connect (key → display name) and the connections that exist. */
data class Connections(val available: Map<String, String> = emptyMap(), val connected: List<Connection> = emptyList())
