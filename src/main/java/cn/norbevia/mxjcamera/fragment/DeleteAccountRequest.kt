/*
 * Sends an account deletion request and routes its result to the delete dialog's views. Success
 * clears photos and logs out on the IO dispatcher before opening the login screen; failure
 * restores the confirm button and shows the error.
 */
package cn.norbevia.mxjcamera.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.norbevia.mxjcamera.auth.LoginActivity
import cn.norbevia.mxjcamera.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileFragment.deleteAccountRequest(
    password: String,
    confirmation: String,
    btnConfirm: View,
    progress: View,
    tvError: TextView,
    dialog: AlertDialog
) {
    val response = ApiClient.deleteAccount(password, confirmation)
    if (response.success) {
        dialog.dismiss()
        toast(response.message ?: "账号注销成功")
        withContext(Dispatchers.IO) {
            clearPhotosAndLogout()
        }
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // Clearing the task removes the existing activities, so Back cannot return to the deleted
        // account's screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        activity?.finish()
    } else {
        btnConfirm.isEnabled = true
        btnConfirm.alpha = 1f
        progress.visibility = View.GONE
        tvError.text = response.error ?: "注销失败，请稍后重试"
        tvError.visibility = View.VISIBLE
    }
}
