package ai.obrerel.app.ui.screens

// PLACEHOLDER (to be replaced by the Activity work, issue 7): signatures only, so the tree compiles.

import ai.obrerel.app.data.Run
import ai.obrerel.app.data.Task
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

@Composable fun ActivityScreen(pad: PaddingValues) {}
@Composable internal fun Chip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {}
@Composable internal fun RunCard(run: Run, agentName: String?, open: Boolean, onToggle: () -> Unit) {}
@Composable internal fun ScheduleCard(task: Task, agentName: String?, onToggle: (Boolean) -> Unit, onRunNow: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {}
@Composable internal fun Header(run: Run) {}
@Composable internal fun Stats(run: Run) {}
@Composable internal fun Events(run: Run) {}
