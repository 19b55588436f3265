/*
 * Deletes each given photo together with its cloud copy in a lifecycle-bound coroutine, then
 * toasts the success count.
 */
package cn.norbevia.mxjcamera.fragment

import androidx.lifecycle.lifecycleScope

import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun ProfileFragment.doClearAllPhotos(photos: List<Photo>) {
        lifecycleScope.launch {
            var deleted = 0
            photos.forEach { photo ->
                if (PhotoStorage.deletePhotoWithCloud(requireContext(), photo)) {
                    deleted++
                }
            }
            withContext(Dispatchers.Main) {
                toast("已清空 $deleted 张照片")
            }
        }
}
