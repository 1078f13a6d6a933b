package com.zenrimex.core.ui.mycomputer

/**
 * uri is null for rows written before that column existed.
 */
data class UploadHistory(
    val id: Long, // 记录ID
    val name: String, // 文件名
    val path: String, // 文件路径
    val targetPath: String, // 目标路径
    val fileLength: Long, // 文件大小
    val startTime: Long, // 上传开始时间
    val endTime: Long, // 上传结束时间
    val status: String, // 上传状况（成功、失败等）
    val uri: String? = null, // 文件 URI
)
