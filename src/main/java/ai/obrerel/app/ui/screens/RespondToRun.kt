/*
 * Passes the given input text to Repo.respondToRun and suspends until that call returns.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Repo

private suspend fun respondToRun(input: String)
{
    Repo.respondToRun( input)
}
