/*
 * Each Screen value is one navigation target; Dash carries the selected tab, while the pushed
 * flows carry the template or agent they work on.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Template

/** Navigation: the tabbed dashboard, plus pushed full-screen flows. */
sealed interface Screen {
    data class Dash(val dest: Dest) : Screen
    data object Templates : Screen
    data class NewAgent(val template: Template) : Screen
    data class EditAgent(val agent: Agent, val template: Template) : Screen
    data object NewGeneral : Screen
}
