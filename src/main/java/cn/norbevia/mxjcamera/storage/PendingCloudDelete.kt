package cn.norbevia.mxjcamera.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 待删除的云端照片记录
 *
 * 由 [CloudDeleteSync] 在网络可用时重试删除对应的云端照片。
 *
 * 主键用系统递增 id。
 */
@Entity(tableName = "pending_cloud_deletions")
data class PendingCloudDelete(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val cloudPhotoId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
