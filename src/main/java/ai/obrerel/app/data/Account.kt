/*
 * Immutable account record; every field defaults to an empty string or zero.
 */
package ai.obrerel.app.data

data class Account(val plan: String = "", val bonusCloud: Long = 0, val lifetimeCloud: Long = 0)
