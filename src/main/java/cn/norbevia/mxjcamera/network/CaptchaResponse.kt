package cn.norbevia.mxjcamera.network

// 验证码获取 response
data class CaptchaResponse(
    val success: Boolean,
    val data: CaptchaData? = null,
    val error: String? = null
)
