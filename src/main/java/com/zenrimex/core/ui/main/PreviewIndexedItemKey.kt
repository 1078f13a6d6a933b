/*
 * Makes a list key by passing an index and its item to the supplied key function.
 */
package com.zenrimex.core.ui.main

private class PreviewIndexedItemKey(
    private val key: (Int, TaskManagerActivity.ProcessInfo) -> Any,
    private val items: List<TaskManagerActivity.ProcessInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
