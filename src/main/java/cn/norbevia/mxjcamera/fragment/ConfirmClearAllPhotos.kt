/*
 * Asks for confirmation before wiping every listed photo, adding a cloud-deletion warning when any
 * are uploaded; only the positive button calls doClearAllPhotos.
 */
package cn.norbevia.mxjcamera.fragment

import androidx.appcompat.app.AlertDialog

import cn.norbevia.mxjcamera.storage.Photo

internal fun ProfileFragment.confirmClearAllPhotos(photos: List<Photo>) {
        // An empty list only shows a toast and never opens the dialog.
        if (photos.isEmpty()) {
            toast("没有照片")
            return
        }
        val uploadedCount = photos.count { it.isUploaded() }
        val message = if (uploadedCount > 0) {
            "将删除 ${photos.size} 张照片，不可恢复。\n其中有 $uploadedCount 张已同步到云端，删除后将同时删除云端数据。"
        } else {
            "将删除 ${photos.size} 张照片，不可恢复。"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("清空全部照片")
            .setMessage(message)
            .setPositiveButton("清空") { _, _ -> doClearAllPhotos(photos) }
            .setNegativeButton("取消", null)
            .show()
}
