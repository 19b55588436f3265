package cn.norbevia.mxjcamera.network

// 登录 response
data class LoginResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
    val data: LoginData? = null
)
