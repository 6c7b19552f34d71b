package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.Repo

// Relay the user's answer back to the running task.
internal suspend fun sendRunResponse(input: String) {
    // No run id is passed, so Repo picks which run gets the answer.
    Repo.respondToRun(input)
}
