/*
 * Gives each task item a null content type; an out-of-range index still throws.
 */
package com.zenrimex.core.ui.main

private class TasksIndexedContentType(
    private val items: List<TaskManagerActivity.ProcessInfo>,
) : (Int) -> Int? {
    override fun invoke(index: Int): Int? {
        items[index]
        return null
    }
}
