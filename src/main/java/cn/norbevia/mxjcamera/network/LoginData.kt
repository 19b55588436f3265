/*
 * Pairs a user's data with its token, carried inside LoginResponse.
 */
package cn.norbevia.mxjcamera.network

data class LoginData(
    val user: UserData,
    val token: String
)
