/*
 * Saves captured bitmaps either as JPEG files in per-user folders under the app's private storage
 * or as MediaStore images, and records each one in the photo database. Every later operation
 * (reading, thumbnails, size, sharing, deletion) branches on saveMode: private rows hold an
 * absolute file path in filePath, while album rows hold a content URI string. Uploading marks a
 * row UPLOADING, then stores the cloud id and URL or marks it FAILED. Cloud deletions that cannot
 * finish are queued as PendingCloudDelete rows, and getPhotosForCurrentUser queues them too when
 * it drops album rows whose image is gone. The suspend functions move to Dispatchers.IO, but
 * getBitmap, getThumbnail, getFileSize and getShareUri run on the caller's thread.
 */
package cn.norbevia.mxjcamera.storage

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import cn.norbevia.mxjcamera.CaptureDeviceInfo
import cn.norbevia.mxjcamera.Config
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.network.ErrorHelper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 照片存储管理
 * - 私有目录按用户 ID 分子目录
 * - 支持两种保存模式：私有目录 / 系统相册（Pictures/美学镜/）
 * - 支持分享、删除、缩略图生成、云端上传与删除
 */
object PhotoStorage {

    /**
     * Resolved against context.filesDir, so private photos end up at
     * filesDir/photos/<userId>/<name>.jpg.
     */
    private const val PRIVATE_DIR = "photos"
    /**
     * A fixed locale keeps file names the same whatever the device locale is. Stamps have
     * one-second resolution, so two saves in the same second can produce the same name.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /**
     * 保存照片，返回 Photo 对象（含数据库 id）。
     * 内部根据设置自动切换"私有目录"或"系统相册"两种模式。
     * isAuto 用于照片命名前缀（MXJ_ vs MXJ_AUTO_），区别是否自动抓拍。
     *
     * @param deviceInfo 拍摄时所用设备信息。null 时设备相关字段全部为 null。
     */
    suspend fun savePhoto(
        context: Context,
        bitmap: Bitmap,
        isAuto: Boolean = false,
        deviceInfo: CaptureDeviceInfo? = null
    ): Photo? = withContext(Dispatchers.IO) {
        try {
            // Without a logged-in user nothing is written and the caller gets null.
            val userId = UserManager.getUserId(context) ?: return@withContext null
            val prefs = context.getSharedPreferences(Config.SETTINGS_KEY, Context.MODE_PRIVATE)
            // The private directory is the default when the setting has never been stored.
            val savePrivate = prefs.getBoolean("save_private", true)

            // Gives names such as MXJ_AUTO_<stamp>.jpg for automatic captures and MXJ_<stamp>.jpg
            // otherwise.
            val prefix = if (isAuto) "MXJ_AUTO" else "MXJ"
            // The shared format is not thread-safe, and saves run on several IO threads.
            val filename = "${prefix}_${synchronized(dateFormat) { dateFormat.format(Date()) }}.jpg"

            // Both branches may throw. The catch below turns any failure into null, so callers
            // never see the exception.
            if (savePrivate) {
                saveToPrivateDir(context, bitmap, filename, userId, isAuto, deviceInfo)
            } else {
                saveToMediaStore(context, bitmap, filename, userId, isAuto, deviceInfo)
            }
        } catch (e: Exception) {
            Log.e("MxjCamera.Photo", "savePhoto failed", e)
            null
        }
    }

    /** 私有目录：文件路径 + Photo(saveMode=MODE_PRIVATE)；deviceInfo=null 时设备字段全 null */
    private suspend fun saveToPrivateDir(
        context: Context,
        bitmap: Bitmap,
        filename: String,
        userId: String,
        isAuto: Boolean,
        deviceInfo: CaptureDeviceInfo?
    ): Photo {
        // Each user gets a subfolder. If mkdirs fails, createNewFile throws and savePhoto
        // returns null.
        val dir = File(context.filesDir, "$PRIVATE_DIR/$userId")
        if (!dir.exists()) dir.mkdirs()
        // Names have one-second resolution: createNewFile claims a name atomically, and a taken
        // one gets a number, so a second photo within the same second never overwrites the first.
        var name = filename
        var file = File(dir, name)
        var n = 1
        // Example: if MXJ_<stamp>.jpg exists, the loop tries MXJ_<stamp>_1.jpg, then _2, and so
        // on. The chosen name is what goes into the Photo row.
        while (!file.createNewFile()) { name = filename.removeSuffix(".jpg") + "_${n++}.jpg"; file = File(dir, name) }
        // JPEG quality 98. The use block closes the stream even when compress throws.
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 98, fos)
        }
        val photo = Photo(
            filePath = file.absolutePath,
            ownerUserId = userId,
            saveMode = Photo.MODE_PRIVATE,
            fileName = name,
            isAuto = isAuto,
            deviceLabel = deviceInfo?.deviceLabel,
            deviceType = deviceInfo?.deviceType,
            deviceResolution = deviceInfo?.deviceResolution
        )
        val db = PhotoDatabase.getDatabase(context)
        // insert returns the generated row id. The Photo built above still has its default id, so
        // callers must use the returned copy.
        val newId = db.photoDao().insert(photo)
        return photo.copy(id = newId)
    }

    /**
     * 系统相册：MediaStore Images API，写入 Pictures/美学镜/；deviceInfo=null 时设备字段全 null
     */
    private suspend fun saveToMediaStore(
        context: Context,
        bitmap: Bitmap,
        filename: String,
        userId: String,
        isAuto: Boolean,
        deviceInfo: CaptureDeviceInfo?
    ): Photo {
        val resolver = context.contentResolver
        // From Android 10 the primary external volume is named explicitly; older versions use the
        // legacy external images URI.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/美学镜/")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        // A null insert aborts the save; savePhoto catches this and returns null.
        val uri = resolver.insert(collection, values)
            ?: throw Exception("Failed to insert MediaStore entry")

        // 写入失败时立即删除已插入的孤立记录
        val writeOk = try {
            // writeOk is compress's own result. A null output stream also counts as a failed
            // write.
            resolver.openOutputStream(uri)?.use { os ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, os)
            } ?: false
        } catch (e: Exception) {
            // Cleanup is wrapped so that a failing delete cannot hide the original exception,
            // which is rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        if (!writeOk) {
            runCatching { resolver.delete(uri, null, null) }
            throw Exception("写入相册失败")
        }

        // 清除 pending 状态（Android 10+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            // The pending flag is cleared only after a successful write, so a half-written image
            // is never published.
            resolver.update(uri, values, null, null)
        }

        // filePath holds the content URI string, which the readers below turn back into a Uri with
        // Uri.parse.
        val photo = Photo(
            filePath = uri.toString(),
            ownerUserId = userId,
            saveMode = Photo.MODE_ALBUM,
            fileName = filename,
            isAuto = isAuto,
            deviceLabel = deviceInfo?.deviceLabel,
            deviceType = deviceInfo?.deviceType,
            deviceResolution = deviceInfo?.deviceResolution
        )
        val db = PhotoDatabase.getDatabase(context)
        val newId = db.photoDao().insert(photo)
        return photo.copy(id = newId)
    }

    /**
     * 获取当前用户的所有照片。
     * 在读取前先 reset 潜在卡死的 UPLOADING 状态，
     * 并过滤掉相册模式下 MediaStore 已失效的条目（用户在系统相册中删除了原图）。
     */
    suspend fun getPhotosForCurrentUser(context: Context): List<Photo> = withContext(Dispatchers.IO) {
        val userId = UserManager.getUserId(context) ?: return@withContext emptyList()
        val db = PhotoDatabase.getDatabase(context)
        // Resetting before the query means the returned list already shows the corrected statuses.
        db.photoDao().resetStuckUploading()

        val list = db.photoDao().getPhotosByUser(userId)
        val valid = mutableListOf<Photo>()
        val stale = mutableListOf<Photo>()
        for (photo in list) {
            // Only album rows are checked. Private rows are returned even if their file is
            // missing.
            if (photo.saveMode == Photo.MODE_ALBUM && !isAccessible(context, photo)) stale.add(photo) else valid.add(photo)
        }
        // 统一清理失效条目（已上传的加入云端删除队列）
        for (staleOne in stale) {
            Log.w("MxjCamera.Photo", "检测到失效照片（相册已删除），清理: ${staleOne.fileName}")
            // A cloud delete is queued only for rows that were uploaded and have a cloudId. The
            // local row is removed either way.
            if (staleOne.isUploaded() && staleOne.cloudId != null) {
                db.pendingCloudDeleteDao().insert(
                    PendingCloudDelete(cloudPhotoId = staleOne.cloudId)
                )
            }
            db.photoDao().delete(staleOne)
        }
        // The valid rows keep the order returned by getPhotosByUser.
        valid
    }

    /** 判断 Photo 对应的资源是否还存在（用于检测相册模式下的 stale entry） */
    fun isAccessible(context: Context, photo: Photo): Boolean {
        // On the album branch a null stream also counts as gone. Any exception other than
        // FileNotFoundException counts as still present.
        return try {
            if (photo.saveMode == Photo.MODE_PRIVATE) {
                File(photo.filePath).exists()
            } else {
                // Opening a stream proves the URI still resolves. Only a missing entry counts as
                // gone, since getPhotosForCurrentUser deletes that row; a lost read permission or
                // a passing failure leaves the photo in place.
                context.contentResolver.openInputStream(Uri.parse(photo.filePath))?.use { true } ?: false
            }
        } catch (e: java.io.FileNotFoundException) {
            false
        } catch (e: Exception) {
            true
        }
    }

    /** 删除照片（含文件或 MediaStore 记录） */
    suspend fun deletePhoto(context: Context, photo: Photo): Boolean = withContext(Dispatchers.IO) {
        try {
            if (photo.saveMode == Photo.MODE_PRIVATE) {
                // The boolean from File.delete is ignored, so a file that is already missing still
                // lets the row be removed and the method return true.
                File(photo.filePath).delete()
            } else {
                // Uri 可能已失效，忽略异常继续清本地 DB
                try {
                    context.contentResolver.delete(Uri.parse(photo.filePath), null, null)
                } catch (e: Exception) {
                    Log.w("MxjCamera.Photo", "相册 Uri 删除失败（可能已被删），继续清本地记录", e)
                }
            }
            val db = PhotoDatabase.getDatabase(context)
            // A database failure here is caught below and gives false, even though the file may
            // already be deleted.
            db.photoDao().delete(photo)
            true
        } catch (e: Exception) {
            Log.e("MxjCamera.Photo", "deletePhoto failed", e)
            false
        }
    }

    /** 读取照片 Bitmap */
    fun getBitmap(context: Context, photo: Photo): Bitmap? = try {
        if (photo.saveMode == Photo.MODE_PRIVATE) {
            val file = File(photo.filePath)
            // A missing file gives null without logging, unlike the exceptions caught below.
            if (!file.exists()) null
            else BitmapFactory.decodeFile(file.absolutePath)
        } else {
            context.contentResolver.openInputStream(Uri.parse(photo.filePath))?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }
    } catch (e: Exception) {
        Log.e("MxjCamera.Photo", "getBitmap failed", e)
        null
    }

    /** 缩略图（加载时降采样，避免 OOM）。reqWidth / reqHeight 是目标缩略图尺寸。 */
    fun getThumbnail(
        context: Context, photo: Photo, reqWidth: Int, reqHeight: Int
    ): Bitmap? = try {
        if (photo.saveMode == Photo.MODE_PRIVATE) {
            val file = File(photo.filePath)
            // An expression body allows no return; the catch below turns this into null.
            if (!file.exists()) throw java.io.FileNotFoundException(file.path)
            // Decoding with inJustDecodeBounds only fills outWidth and outHeight and allocates no
            // pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            // Example: a 4000x3000 photo requested at 200x200 gets inSampleSize 8 and decodes to
            // about 500x375.
            options.inSampleSize = calcInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            BitmapFactory.decodeFile(file.absolutePath, options)
        } else {
            context.contentResolver.openInputStream(Uri.parse(photo.filePath))?.use { stream ->
                // 相册流只能读一次，无法先读尺寸再解码，改用固定 inSampleSize 的粗略方案
                val bytes = stream.readBytes()
                // Each side shrinks by 4 (a sixteenth of the pixels) whatever reqWidth and
                // reqHeight are. The whole file is still read into memory first.
                val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }
        }
    } catch (e: Exception) {
        // Every failure, including the missing-file case above, returns null here without logging.
        null
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Tracing 4000x3000 to 200x200: the halves are 2000 and 1500, and the size doubles 1→2→4→8;
     * then 1500/8=187 is below 200, so the result is 8. Zero or negative bounds, which a failed
     * bounds decode leaves, give 1.
     */
    private fun calcInSampleSize(outW: Int, outH: Int, reqW: Int, reqH: Int): Int {
        var size = 1
        if (outW <= 0 || outH <= 0) return size
        // An image already within the requested size keeps sample size 1.
        if (outH > reqH || outW > reqW) {
            val halfH = outH / 2
            val halfW = outW / 2
            while (halfH / size >= reqH && halfW / size >= reqW) {
                size *= 2
            }
        }
        return size
    }

    /** 获取照片文件大小（字节） */
    fun getFileSize(context: Context, photo: Photo): Long {
        return try {
            if (photo.saveMode == Photo.MODE_PRIVATE) {
                val file = File(photo.filePath)
                // A missing file reports 0 rather than throwing.
                if (file.exists()) file.length() else 0L
            } else {
                // Asks MediaStore for the SIZE column. No row or a null value gives 0.
                context.contentResolver.query(
                    Uri.parse(photo.filePath),
                    arrayOf(MediaStore.Images.Media.SIZE),
                    null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
                } ?: 0L
            }
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Example: 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB". The format uses the default
     * locale, so the decimal separator may be a comma.
     */
    fun formatFileSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        }
    }

    /** 取出可用于分享的 URI。私有模式下把照片重新压缩写入 cache 目录生成 content:// URI */
    fun getShareUri(context: Context, photo: Photo): Uri? = try {
        if (photo.saveMode == Photo.MODE_PRIVATE) {
            // 用 FileProvider 包装
            val bitmap = getBitmap(context, photo)
            if (bitmap == null) null
            else {
                // The cache name is derived from fileName, so sharing the same photo again
                // overwrites the same file. The copy is re-encoded at quality 95.
                val shareFile = File(context.cacheDir, "share_${photo.fileName}")
                FileOutputStream(shareFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                }
                // The authority must match a FileProvider declared as <packageName>.fileprovider.
                // If it does not, getUriForFile throws and null is returned.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    shareFile
                )
            }
        } else {
            // Album photos are shared through their stored MediaStore URI, with no copy.
            Uri.parse(photo.filePath)
        }
    } catch (e: Exception) {
        Log.e("MxjCamera.Photo", "getShareUri failed", e)
        null
    }

    /** 清空当前用户的全部照片（连同文件） */
    suspend fun clearAllPhotosForCurrentUser(context: Context): Int = withContext(Dispatchers.IO) {
        val userId = UserManager.getUserId(context) ?: return@withContext 0
        val db = PhotoDatabase.getDatabase(context)
        // Goes through deletePhoto, which never touches the cloud or the pending-delete queue.
        val photos = db.photoDao().getPhotosByUser(userId)
        var count = 0
        for (p in photos) {
            // The count covers only photos whose deletePhoto returned true. Failures are skipped
            // and the loop continues.
            if (deletePhoto(context, p)) count++
        }
        count
    }

    // --- 云端存储操作 ---

    /** 上传结果包装：photo != null 表示成功；errorMessage 是用户可读的失败原因 */
    data class UploadResult(val photo: Photo?, val errorMessage: String?)

    /** 上传单张照片到云端（仅返回 photo，不关心具体错误） */
    suspend fun uploadPhotoToCloud(
        context: Context,
        photo: Photo,
        onProgress: ((Int) -> Unit)? = null
    ): Photo? = uploadPhotoToCloudWithError(context, photo, onProgress).photo

    /**
     * 上传单张照片到云端，返回带错误信息的结果。
     * UPLOADING 为临时状态，卡住时会在 getPhotosForCurrentUser 中由 resetStuckUploading 重置。
     */
    suspend fun uploadPhotoToCloudWithError(
        context: Context,
        photo: Photo,
        onProgress: ((Int) -> Unit)? = null
    ): UploadResult = withContext(Dispatchers.IO) {
        try {
            val bitmap = getBitmap(context, photo)
                ?: return@withContext UploadResult(null, "照片文件读取失败")

            // 标记为上传中
            val db = PhotoDatabase.getDatabase(context)
            // UPLOADING is set only after the bitmap loads, so a read failure leaves the status
            // unchanged. FAILED marks failure, and the returned copy carries UPLOADED on success.
            db.photoDao().updateUploadStatus(photo.id, Photo.STATUS_UPLOADING)

            // 上传时携带拍摄设备信息
            val response = ApiClient.uploadPhoto(
                context = context,
                bitmap = bitmap,
                timestamp = photo.createdAt,
                deviceLabel = photo.deviceLabel,
                deviceType = photo.deviceType,
                deviceResolution = photo.deviceResolution,
                onProgress = onProgress
            )

            // Success needs both the success flag and a non-null id; anything else is handled as a
            // failure.
            val cloudId = response.id
            if (response.success && cloudId != null) {
                // A missing URL is stored as an empty string, while the returned copy keeps null.
                db.photoDao().updateCloudInfo(
                    id = photo.id,
                    cloudId = cloudId,
                    cloudUrl = response.url ?: "",
                    uploadedAt = System.currentTimeMillis()
                )
                UploadResult(
                    photo.copy(
                        cloudId = cloudId,
                        cloudUrl = response.url,
                        uploadedAt = System.currentTimeMillis(),
                        uploadStatus = Photo.STATUS_UPLOADED
                    ),
                    null
                )
            } else {
                db.photoDao().updateUploadStatus(photo.id, Photo.STATUS_FAILED)
                Log.e("MxjCamera.Photo", "upload failed: ${response.error}")
                // A generic message is used when the server gives no error text.
                val msg = response.error ?: "上传失败"
                UploadResult(null, msg)
            }
        } catch (e: Exception) {
            Log.e("MxjCamera.Photo", "uploadPhotoToCloud failed", e)
            // 异常路径兜底：重置为失败状态防止卡在 UPLOADING
            runCatching {
                PhotoDatabase.getDatabase(context).photoDao()
                    .updateUploadStatus(photo.id, Photo.STATUS_FAILED)
            }
            // The user-facing message comes from ErrorHelper.describe applied to the caught
            // exception.
            UploadResult(null, ErrorHelper.describe(e))
        }
    }

    /** 删除照片（连同云端） */
    suspend fun deletePhotoWithCloud(context: Context, photo: Photo): Boolean = withContext(Dispatchers.IO) {
        try {
            val db = PhotoDatabase.getDatabase(context)

            // 如果已上传到云端，先尝试删除云端，再删除本地
            val cloudId = photo.cloudId
            // Photos that were never uploaded skip the cloud step and only go through local
            // deletion.
            if (photo.isUploaded() && cloudId != null) {
                val success = try {
                    // A thrown network error is handled like an unsuccessful response, so both
                    // cases queue the id for retry.
                    ApiClient.deletePhoto(cloudId).success
                } catch (e: Exception) {
                    Log.w("MxjCamera.Photo", "云端删除失败（可能无网络），稍后重试", e)
                    false
                }
                // 云端删除未成功时把删除记录入队，稍后重试
                if (!success) {
                    db.pendingCloudDeleteDao().insert(
                        PendingCloudDelete(cloudPhotoId = cloudId)
                    )
                }
            }

            // 删除本地文件
            if (photo.saveMode == Photo.MODE_PRIVATE) {
                // Removing the local copy follows the same rules as in deletePhoto.
                File(photo.filePath).delete()
            } else {
                // Uri 可能已失效，忽略异常继续清本地 DB
                try {
                    context.contentResolver.delete(Uri.parse(photo.filePath), null, null)
                } catch (e: Exception) {
                    Log.w("MxjCamera.Photo", "相册 Uri 删除失败（可能已被删），继续清本地记录", e)
                }
            }

            // The local row is removed even when the cloud delete was only queued, so the queue is
            // the only remaining record of the cloud id.
            db.photoDao().delete(photo)
            true
        } catch (e: Exception) {
            Log.e("MxjCamera.Photo", "deletePhotoWithCloud failed", e)
            false
        }
    }

    /** 获取未上传到云端的照片 */
    suspend fun getNotUploadedPhotos(context: Context): List<Photo> = withContext(Dispatchers.IO) {
        // Without a logged-in user the list is empty and the database is not queried.
        val userId = UserManager.getUserId(context) ?: return@withContext emptyList()
        val db = PhotoDatabase.getDatabase(context)
        db.photoDao().getNotUploadedPhotos(userId)
    }
}
