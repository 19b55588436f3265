/*
 * Defines the Room row for one stored photo: the file, its owner, how it was saved, its cloud-sync
 * progress and the capturing device as recorded when shot. Upload progress is an Int code from the
 * companion, and the two helpers read that code.
 */
package cn.norbevia.mxjcamera.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "photos")
data class Photo(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val filePath: String,
    val ownerUserId: String,
    val saveMode: Int = MODE_PRIVATE,
    val createdAt: Long = System.currentTimeMillis(),
    val fileName: String,
    val isAuto: Boolean = false,
    // 云端同步字段
    val cloudId: Long? = null,
    val cloudUrl: String? = null,
    val uploadedAt: Long? = null,
    val uploadStatus: Int = STATUS_NOT_UPLOADED,
    // 拍摄时的设备信息快照
    val deviceLabel: String? = null,
    val deviceType: String? = null,
    val deviceResolution: String? = null
) {
    companion object {
        const val MODE_PRIVATE = 0
        const val MODE_ALBUM = 1

        // 上传状态
        const val STATUS_NOT_UPLOADED = 0
        const val STATUS_UPLOADING = 1
        const val STATUS_UPLOADED = 2
        const val STATUS_FAILED = 3
    }
    fun isUploaded(): Boolean {
        // Status alone is not enough: a row counts as uploaded only once a cloudId is stored as
        // well.
        return uploadStatus == STATUS_UPLOADED && cloudId != null
    }
    fun isUploading(): Boolean {
        return uploadStatus == STATUS_UPLOADING
    }
}
