/*
 * Re-enables the save button, restores its label and toasts success or failure.
 */
package cn.norbevia.mxjcamera.fragment

import android.widget.TextView

internal fun ProfileFragment.showSaveResult(btnSave: TextView, ok: Boolean) {
    btnSave.isEnabled = true
    btnSave.text = "📥 保存小程序码到相册"
    toast(if (ok) "已保存到相册，可用微信扫一扫从相册选取识别" else "保存失败")
}
