/*
 * Fills the nickname, creation date and WeChat binding views from the given strings, showing "-"
 * for an empty nickname or date. The date is tried as an ISO UTC timestamp, then as a plain
 * date-time, then truncated.
 */
package cn.norbevia.mxjcamera.fragment

import cn.norbevia.mxjcamera.R
import cn.norbevia.mxjcamera.auth.UserManager

internal fun ProfileFragment.showUserInfo(
        nickname: String,
        createdAt: String,
        wechatOpenid: String
    ) {
        if (nickname.isNotEmpty()) {
            binding.userNickname.text = nickname
            // Only a non-empty nickname is stored via UserManager; an empty one leaves the stored
            // value untouched.
            UserManager.updateNickname(requireContext(), nickname)
        } else {
            binding.userNickname.text = "-"
        }
        if (createdAt.isNotEmpty()) {
            try {
                // Parse ISO date format
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault())
                // The pattern's 'Z' is a literal, so UTC is set explicitly; the output uses the
                // default zone, so the shown day may differ from the UTC day.
                inputFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
                val date = inputFormat.parse(createdAt)
                val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                // A null parse result falls back to the current date.
                binding.userCreated.text = outputFormat.format(date ?: java.util.Date())
            } catch (e: Exception) {
                android.util.Log.w(PROFILE_TAG, "Failed to parse ISO date: $createdAt", e)
                // Try simple date format
                try {
                    val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    val date = inputFormat.parse(createdAt)
                    val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                    binding.userCreated.text = outputFormat.format(date ?: java.util.Date())
                } catch (e2: Exception) {
                    android.util.Log.w(PROFILE_TAG, "Failed to parse simple date", e2)
                    // Keeps at most ten characters: a seven-character value is shown whole.
                    binding.userCreated.text = createdAt.substring(0, 10.coerceAtMost(createdAt.length))
                }
            }
        } else {
            binding.userCreated.text = "-"
        }
        // Any non-empty openid counts as bound.
        binding.userWechatStatus.text = if (wechatOpenid.isNotEmpty()) "已绑定" else "未绑定"
        binding.userWechatStatus.setTextColor(
            if (wechatOpenid.isNotEmpty())
                requireContext().getColor(R.color.success)
            else
                requireContext().getColor(R.color.text_secondary)
        )
}
