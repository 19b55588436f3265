/*
 * Keeps the signed-in user's phone, id, nickname and token in the private SharedPreferences file
 * named by Config.SETTINGS_KEY, and copies the token into ApiClient. login and logout update
 * ApiClient and the prefs together, while initToken later copies a stored token back into
 * ApiClient. isLoggedIn needs both the login flag and a stored token. Every write uses apply, so
 * later reads in the same process see the new values while the disk write happens in the
 * background.
 */
package cn.norbevia.mxjcamera.auth

import android.content.Context
import android.content.SharedPreferences

import cn.norbevia.mxjcamera.Config
import cn.norbevia.mxjcamera.network.ApiClient

/**
 * 用户状态管理。
 *
 * 负责：
 * - 登录 / 注销
 * - 读写登录状态到 SharedPreferences
 * - 获取用户手机号（脱敏显示）
 * - token 注入到 ApiClient
 */
object UserManager {

    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NICKNAME = "user_nickname"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(Config.SETTINGS_KEY, Context.MODE_PRIVATE)
    }

    /** 是否已登录（本地 SP + token 双重检查）。 */
    fun isLoggedIn(context: Context): Boolean {
        val prefs = getPrefs(context)
        // If either is missing, the user counts as logged out: a true flag with no token, or a
        // token with the flag false.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false) && getToken(context) != null
    }

    /** 获取用户手机号。 */
    fun getUserPhone(context: Context): String? {
        return getPrefs(context).getString(KEY_USER_PHONE, null)
    }

    /** 获取用户 ID。 */
    fun getUserId(context: Context): String? {
        // login stores the Int id as decimal text, so callers get back a string such as "42".
        return getPrefs(context).getString(KEY_USER_ID, null)
    }

    /** 获取用户昵称。 */
    fun getUserNickname(context: Context): String? {
        return getPrefs(context).getString(KEY_USER_NICKNAME, null)
    }

    /** 获取 token。 */
    fun getToken(context: Context): String? {
        return getPrefs(context).getString(Config.TOKEN_KEY, null)
    }

    /**
     * 登录：保存用户信息和 token，注入 ApiClient。
     *
     * @param phone 手机号
     * @param userId 用户 ID
     * @param nickname 昵称
     * @param token 登录 token
     */
    fun login(context: Context, phone: String, userId: Int, nickname: String?, token: String) {
        // ApiClient gets the token right away, and apply writes the prefs to disk in the
        // background.
        ApiClient.token = token
        // A null nickname passed to putString removes the nickname key, so getUserNickname then
        // returns null.
        getPrefs(context).edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_USER_PHONE, phone)
            .putString(KEY_USER_ID, userId.toString())
            .putString(KEY_USER_NICKNAME, nickname)
            .putString(Config.TOKEN_KEY, token)
            .apply()
    }

    /** 注销：清除用户信息和 token。 */
    fun logout(context: Context) {
        ApiClient.token = null
        // The flag is set to false rather than removed, and isLoggedIn reads a missing flag as
        // false either way.
        getPrefs(context).edit()
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .remove(KEY_USER_PHONE)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NICKNAME)
            .remove(Config.TOKEN_KEY)
            .apply()
    }

    /** 获取脱敏手机号：138****8888。 */
    fun getMaskedPhone(context: Context): String {
        val phone = getUserPhone(context) ?: return "未登录"
        // Only 11-character values are masked, and anything else is returned as stored. For
        // example, "13812348888" becomes "138" + "****" + substring(7) "8888".
        if (phone.length != 11) return phone
        return "${phone.substring(0, 3)}****${phone.substring(7)}"
    }

    /** 更新昵称。 */
    fun updateNickname(context: Context, nickname: String) {
        // There is no login check, so this writes the nickname even when no user is stored.
        getPrefs(context).edit()
            .putString(KEY_USER_NICKNAME, nickname)
            .apply()
    }

    /** 从持久化存储恢复 token。 */
    fun initToken(context: Context) {
        val token = getToken(context)
        // With no stored token, ApiClient.token keeps whatever value it already had and is not
        // cleared.
        if (token != null) {
            ApiClient.token = token
        }
    }
}
