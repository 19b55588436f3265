/*
 * Fetches the signed-in user's profile with a blocking OkHttp call that sends the bearer token. It
 * then hands the nickname, creation time and WeChat openid to the fragment on the main dispatcher.
 * An HTTP error status becomes a code-based message reported through one callback. Any exception
 * thrown in the try block, including JSON parse errors, is described by ErrorHelper and reported
 * through another. A successful status whose body is missing, unsuccessful or has no data object
 * is ignored silently.
 */
package cn.norbevia.mxjcamera.fragment

import android.util.Log
import cn.norbevia.mxjcamera.Config
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.network.ErrorHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ProfileFragment.loadUserInfo(token: String) {
    try {
        val request = Request.Builder()
            .url("${Config.API_BASE_URL}/users/profile")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .get()
            .build()

        // execute() blocks, so this must run on a background dispatcher; UI calls switch to Main
        // explicitly.
        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            val bodyStr = response.body?.string()
            if (bodyStr != null) {
                val json = JSONObject(bodyStr)
                if (json.optBoolean("success", false)) {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        // Missing fields become empty strings, not nulls.
                        val nickname = data.optString("nickname", "")
                        val createdAt = data.optString("createdAt", "")
                        val wechatOpenid = data.optString("wechatOpenid", "")

                        withContext(Dispatchers.Main) {
                            showUserInfo(nickname, createdAt, wechatOpenid)
                        }
                    }
                }
            }
        } else {
            // Only reading the body closes the response, so an error status closes it here.
            response.close()
            Log.e(PROFILE_TAG, "API failed: ${response.code} ${response.message}")
            val message = ErrorHelper.describeByCode(response.code) ?: "用户信息加载失败"
            withContext(Dispatchers.Main) {
                reportInfoLoadError(message)
            }
        }
    } catch (e: Exception) {
        Log.e(PROFILE_TAG, "fetchUserInfo failed", e)
        val message = ErrorHelper.describe(e)
        withContext(Dispatchers.Main) {
            reportInfoLoadErrorAgain(message)
        }
    }
}

internal const val PROFILE_TAG = "MxjCamera.Profile"
