/*
 * Room DAO for the pending cloud-delete queue. getAll returns rows oldest-first by createdAt,
 * which sets the retry order in CloudDeleteSync. deleteById removes a row by its local generated
 * id, not by cloudPhotoId.
 */
package cn.norbevia.mxjcamera.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingCloudDeleteDao {
    /** 入队 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(record: PendingCloudDelete)

    /** 全部待处理记录，按入队时间升序 */
    @Query("SELECT * FROM pending_cloud_deletions ORDER BY createdAt ASC")
    suspend fun getAll(): List<PendingCloudDelete>

    /** 队列长度 */
    @Query("SELECT COUNT(*) FROM pending_cloud_deletions")
    suspend fun count(): Int

    /** 出队 */
    @Query("DELETE FROM pending_cloud_deletions WHERE id = :id")
    suspend fun deleteById(id: Long)
}
