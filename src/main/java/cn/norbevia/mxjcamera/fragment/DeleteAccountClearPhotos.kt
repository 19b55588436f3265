/*
 * Removes the current user's local photos, then logs out; a cleanup exception is only logged, so
 * logout still runs.
 */
package cn.norbevia.mxjcamera.fragment

import android.util.Log
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.storage.PhotoStorage

internal suspend fun ProfileFragment.clearPhotosAndLogout() {
    try {
        PhotoStorage.clearAllPhotosForCurrentUser(requireContext())
    } catch (e: Exception) {
        Log.e(PROFILE_TAG, "清理本地照片失败", e)
    }
    UserManager.logout(requireContext())
}
