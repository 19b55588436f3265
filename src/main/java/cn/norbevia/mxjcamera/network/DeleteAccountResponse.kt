package cn.norbevia.mxjcamera.network

// 账户注销响应
data class DeleteAccountResponse(
    val success: Boolean,
    val message: String? = null,
    val code: String? = null,
    val error: String? = null
)
