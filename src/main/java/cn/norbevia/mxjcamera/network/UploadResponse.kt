package cn.norbevia.mxjcamera.network

/**
 * 上传响应
 */
data class UploadResponse(
    val success: Boolean,
    val error: String? = null,
    val filename: String? = null,
    val url: String? = null,
    val thumbnailUrl: String? = null,
    val id: Long? = null,
    val timestamp: String? = null
)
