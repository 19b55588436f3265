package cn.norbevia.mxjcamera.network

// 通用 API 响应
data class ApiResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
