package cn.norbevia.mxjcamera.network

/**
 * 用户数据
 */
data class UserData(
    val id: Int,
    val phone: String,
    val nickname: String? = null
)
