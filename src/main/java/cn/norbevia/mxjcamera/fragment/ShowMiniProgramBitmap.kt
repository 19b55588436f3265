/*
 * Displays a loaded mini-program code bitmap and enables saving, or shows a placeholder image, a
 * toast and a disabled save button when the bitmap is null.
 */
package cn.norbevia.mxjcamera.fragment

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView

internal fun ProfileFragment.showMiniProgramBitmap(
    bitmap: Bitmap?,
    imageView: ImageView,
    btnSave: TextView
) {
    if (bitmap != null) {
        imageView.setImageBitmap(bitmap)
        imageView.tag = bitmap
        btnSave.isEnabled = true
    } else {
        imageView.setImageResource(android.R.drawable.ic_menu_report_image)
        toast("加载小程序码失败，请检查网络")
        btnSave.isEnabled = false
    }
}
