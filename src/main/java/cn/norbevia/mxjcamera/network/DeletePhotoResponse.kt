package cn.norbevia.mxjcamera.network

// 删除照片响应
data class DeletePhotoResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
