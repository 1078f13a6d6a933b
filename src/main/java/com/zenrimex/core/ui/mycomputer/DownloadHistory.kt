/*
 * One download record as read back from the history table.
 */
package com.zenrimex.core.ui.mycomputer

data class DownloadHistory(
    val id: Long,
    val pathInHost: String,
    val fileLength: Long,
    val startTime: Long, // 使用 Long 存储时间戳
    val endTime: Long, // 使用 Long 存储时间戳
    val status: String,
    val uri: String? = null
) {
    /**
     * Cuts after the last '/' and then after the last '\', so both separators work; "a/b\c.txt"
     * gives "c.txt".
     */
    val name: String
        get() = pathInHost.substringAfterLast('/').substringAfterLast('\\')
}
