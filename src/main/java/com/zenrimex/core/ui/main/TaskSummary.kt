/*
 * Immutable summary of a task list: count, memory text, average CPU.
 */
package com.zenrimex.core.ui.main

internal data class TaskSummary(val totalTasks: Int, val totalMemory: String, val avgCpu: Double)
