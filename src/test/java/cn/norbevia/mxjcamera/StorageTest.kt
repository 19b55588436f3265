/*
 * Tests the Room photo database and the storage layer above it. It covers migration from a version
 * 1 file, saving and listing per owner, deletes that are queued while the cloud cannot be reached,
 * and CloudDeleteSync's handling of that queue. `dao` reopens the shared database on each access
 * to reach the pending-delete table. Tests that touch the cloud sign in first and use
 * `backendDown` or the ConnectivityManager shadow to make requests fail.
 */
package cn.norbevia.mxjcamera

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.ConnectivityManager
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.storage.CloudDeleteSync
import cn.norbevia.mxjcamera.storage.PendingCloudDelete
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoDatabase
import cn.norbevia.mxjcamera.storage.PhotoStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest : AppTest() {

    /**
     * A getter, not a stored value, so each use goes through `getDatabase` for the current
     * context.
     */
    private val dao get() = PhotoDatabase.getDatabase(context).pendingCloudDeleteDao()

    @Test
    fun versionOneDatabaseMigratesKeepingRowsAndQueuesDeletes() {
        // Writes the file under the name PhotoDatabase opens, so Room finds an existing version 1
        // database and has to migrate it.
        val file = context.getDatabasePath("photo_database").apply { parentFile?.mkdirs() }
        // The version 1 schema has no upload status, no device label and no pending-delete table.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, filePath TEXT NOT NULL, " +
                "ownerUserId TEXT NOT NULL, saveMode INTEGER NOT NULL, createdAt INTEGER NOT NULL, " +
                "fileName TEXT NOT NULL, isAuto INTEGER NOT NULL)")
            db.execSQL("INSERT INTO photos (filePath, ownerUserId, saveMode, createdAt, fileName, isAuto) " +
                "VALUES ('/p/MXJ_1.jpg', '7', 0, 1000, 'MXJ_1.jpg', 1)")
            // Setting the user version to 1 is what makes Room run the migration instead of
            // creating a fresh schema.
            db.version = 1
        }
        runBlocking {
            val photos = PhotoDatabase.getDatabase(context).photoDao().getPhotosByUser("7")
            assertEquals(1, photos.size)
            assertEquals("MXJ_1.jpg", photos[0].fileName)
            assertTrue(photos[0].isAuto)
            // Rows that existed before the migration read as not uploaded, with no device label.
            assertEquals(Photo.STATUS_NOT_UPLOADED, photos[0].uploadStatus)
            assertNull(photos[0].deviceLabel)
            // The pending-delete table must exist after the migration, and a queued id must read
            // back intact.
            dao.insert(PendingCloudDelete(cloudPhotoId = 42))
            assertEquals(42L, dao.getAll().single().cloudPhotoId)
        }
    }

    @Test
    fun savedPhotoIsOnDiskInDatabaseAndListedForItsOwnerOnly() = runBlocking {
        signIn()
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Auto captures get the MXJ_AUTO_ file prefix, and the device label comes from the first
        // CaptureDeviceInfo field.
        val photo = PhotoStorage.savePhoto(context, bitmap, isAuto = true, CaptureDeviceInfo("Cam", "external", "64x48"))!!
        assertTrue(File(photo.filePath).exists())
        assertTrue(photo.fileName.startsWith("MXJ_AUTO_"))
        val stored = PhotoDatabase.getDatabase(context).photoDao().getPhotoById(photo.id)!!
        // The row's owner is the signed-in user's id, which is how `getPhotosForCurrentUser`
        // filters.
        assertEquals(UserManager.getUserId(context), stored.ownerUserId)
        assertTrue(stored.isAuto)
        assertEquals("Cam", stored.deviceLabel)
        assertEquals(listOf(photo.id), PhotoStorage.getPhotosForCurrentUser(context).map { it.id })
        // A second photo within the same second gets a file of its own.
        val next = PhotoStorage.savePhoto(context, bitmap, isAuto = true)!!
        assertTrue(next.filePath != photo.filePath && File(next.filePath).exists())
        PhotoStorage.deletePhoto(context, next)
        // Deleting the second photo leaves the first file alone, so the two never share a path.
        assertTrue(File(photo.filePath).exists())

        UserManager.logout(context)
        // With nobody signed in, saving returns null instead of creating an ownerless photo.
        assertNull(PhotoStorage.savePhoto(context, bitmap))
        signIn(phone = "13900000000")
        assertTrue(PhotoStorage.getPhotosForCurrentUser(context).isEmpty())
    }

    @Test
    fun uploadedPhotoDeletedOfflineIsQueuedThenRetried() = runBlocking {
        signIn()
        val photo = PhotoStorage.savePhoto(context, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))!!
        val uploaded = PhotoStorage.uploadPhotoToCloud(context, photo)!!
        assertTrue(uploaded.isUploaded())
        assertEquals(1, server.photosOf("13812345678").size)

        backendDown {
            // The local delete reports success even while the cloud delete fails, and the cloud id
            // is queued for a later retry.
            assertTrue(PhotoStorage.deletePhotoWithCloud(context, uploaded))
        }
        assertFalse(File(photo.filePath).exists())
        assertEquals(uploaded.cloudId, dao.getAll().single().cloudPhotoId)
        // The server still holds the photo until the queue is synced.
        assertEquals(1, server.photosOf("13812345678").size)

        CloudDeleteSync.sync(context)
        assertEquals(0, dao.count())
    }

    @Test
    fun cloudDeleteSyncDropsDoneAndMissingKeepsOtherFailuresAndWaitsWhenOffline() = runBlocking {
        signIn()
        // One real cloud photo plus one id the server never issued, so both success and a missing
        // photo are exercised.
        val cloudId = ApiClient.uploadPhoto(context, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1L).id!!
        dao.insert(PendingCloudDelete(cloudPhotoId = cloudId))
        dao.insert(PendingCloudDelete(cloudPhotoId = 999_999))

        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(false)
        // While the default network is inactive, sync leaves the queue and the server untouched.
        CloudDeleteSync.sync(context)
        assertEquals(2, dao.count())
        assertEquals(1, server.photosOf("13812345678").size)

        shadowOf(cm).setDefaultNetworkActive(true)
        CloudDeleteSync.sync(context)
        // Online, the real photo is deleted and the unknown id is dropped, so the queue empties.
        assertEquals(0, dao.count())
        assertTrue(server.photosOf("13812345678").isEmpty())

        dao.insert(PendingCloudDelete(cloudPhotoId = 5))
        // When the backend cannot be reached, the entry stays queued for the next sync.
        backendDown { CloudDeleteSync.sync(context) }
        assertEquals(1, dao.count())
    }
}
