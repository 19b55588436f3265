/*
 * Declares the Room queries on the photos table: listing, counting and deleting, for everyone or
 * one owner, plus the queries behind cloud sync. The literals 0, 1 and 2 in the SQL are the Photo
 * status codes for not uploaded, uploading and uploaded, so those constants cannot change alone.
 * The not-uploaded query also returns uploading (1) and failed (3) rows, oldest first.
 */
package cn.norbevia.mxjcamera.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PhotoDao {

    @Query("SELECT * FROM photos ORDER BY createdAt DESC")
    suspend fun getAllPhotos(): List<Photo>

    @Query("SELECT * FROM photos WHERE ownerUserId = :userId ORDER BY createdAt DESC")
    suspend fun getPhotosByUser(userId: String): List<Photo>

    @Query("SELECT * FROM photos WHERE id = :id")
    suspend fun getPhotoById(id: Long): Photo?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(photo: Photo): Long

    /**
     * Room matches the row by primary key and returns how many rows changed, so 0 means no row had
     * that id.
     */
    @Update
    suspend fun update(photo: Photo): Int

    @Delete
    suspend fun delete(photo: Photo): Int

    @Query("DELETE FROM photos WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    @Query("DELETE FROM photos WHERE ownerUserId = :userId")
    suspend fun deleteByUser(userId: String): Int

    @Query("SELECT COUNT(*) FROM photos")
    suspend fun getTotalCount(): Int

    @Query("SELECT COUNT(*) FROM photos WHERE ownerUserId = :userId")
    suspend fun getCountByUser(userId: String): Int

    // ===== 云端同步相关查询 =====
    @Query("SELECT * FROM photos WHERE ownerUserId = :userId AND uploadStatus != 2 ORDER BY createdAt ASC")
    suspend fun getNotUploadedPhotos(userId: String): List<Photo>

    @Query("SELECT * FROM photos WHERE ownerUserId = :userId AND uploadStatus = 2 ORDER BY createdAt DESC")
    suspend fun getUploadedPhotos(userId: String): List<Photo>

    @Query("UPDATE photos SET uploadStatus = :status WHERE id = :id")
    suspend fun updateUploadStatus(id: Long, status: Int): Int

    /**
     * Stores the cloud fields and sets status 2 in one statement, so isUploaded() never sees one
     * without the other.
     */
    @Query("UPDATE photos SET cloudId = :cloudId, cloudUrl = :cloudUrl, uploadedAt = :uploadedAt, uploadStatus = 2 WHERE id = :id")
    suspend fun updateCloudInfo(id: Long, cloudId: Long, cloudUrl: String, uploadedAt: Long): Int

    /**
     * Puts every row stuck at status 1 back to 0 so the not-uploaded query offers it again; failed
     * rows (3) stay as they are.
     */
    @Query("UPDATE photos SET uploadStatus = 0 WHERE uploadStatus = 1")
    suspend fun resetStuckUploading(): Int
}
