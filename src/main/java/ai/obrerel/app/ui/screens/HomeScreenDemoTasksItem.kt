/*
 * Renders the home screen's demo-task list item and starts a demo task when one is picked, using
 * state and a coroutine scope supplied by the caller.
 */
package ai.obrerel.app.ui.screens

import ai.obrerel.app.data.DemoTask
import ai.obrerel.app.data.Meter
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeScreenDemoTasksItem(
    private val meter: Meter,
    private val scope: CoroutineScope,
    private val demoTasks: State<List<DemoTask>?>,
    private val launching: MutableState<Boolean>,
    private val toast: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content()
    {
        // A null task list is shown as empty, and remember keyed on scope keeps the same click
        // handler across recompositions.
        DemoTasks(demoTasks.value.orEmpty(), meter, launching.value, remember(scope) { { t: DemoTask -> onDemoTask(t) } })
    }

    private fun onDemoTask(t: DemoTask)
    {
        launching.value = true
        scope.launch {
        launchDemoTask(t, launching, toast)
        }
    }

}
