/*
 * Saves the bitmap to the gallery on the calling dispatcher, then reports the result on the save
 * button on Main.
 */
package cn.norbevia.mxjcamera.fragment

import android.graphics.Bitmap
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileFragment.saveMiniProgramBitmap(bitmap: Bitmap, btnSave: TextView) {
    val ok = saveBitmapToGallery(bitmap)
    withContext(Dispatchers.Main) {
        showSaveResult(btnSave, ok)
    }
}
