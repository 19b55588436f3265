/*
 * Tests API calls, list adapters and storage helpers directly, without driving a screen. API calls
 * run inside `runBlocking` against the test server. The adapters are hosted in a bare Activity
 * through `laidOut`, so real view holders exist. Photo storage is exercised after `signIn`,
 * because saving and uploading depend on the signed-in user.
 */
package cn.norbevia.mxjcamera

import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.storage.PhotoStorage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Callable parts that no screen uses yet. */
@RunWith(RobolectricTestRunner::class)
class PartsTest : AppTest() {

    /**
     * Login codes go only to registered numbers and registration codes only to unregistered ones,
     * and each refusal carries the server's error text.
     */
    @Test
    fun codeRequestsAndTokenCheckFollowTheServer() = runBlocking {
        server.addUser("13812345678", "secret1", "小明")
        assertTrue(ApiClient.sendLoginCode("13812345678").success)
        // The code the server issued for this number is six characters long.
        assertEquals(6, server.lastCodeFor("13812345678")!!.length)
        assertEquals("该手机号未注册", ApiClient.sendLoginCode("13900000000").error)
        assertTrue(ApiClient.sendRegisterCode("13900000000").success)
        assertEquals("该手机号已注册", ApiClient.sendRegisterCode("13812345678").error)

        // An arbitrary token is rejected. The fresh sign-in on the next lines must install a token
        // the server accepts.
        ApiClient.token = "nobody"
        assertFalse(ApiClient.verifyToken().success)
        signIn(phone = "13700000000")
        assertTrue(ApiClient.verifyToken().success)
    }

    /**
     * Puts the adapter in a RecyclerView that fills a plain Activity, then waits until at least
     * one row is laid out, so the callers can click real children.
     */
    private fun laidOut(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)
        waitFor("items") { list.childCount > 0 }
        return list
    }

    @Test
    fun adaptersForUrisShowTheImagesAndTrackSelection() {
        val file = java.io.File(context.cacheDir, "a.png")
        file.outputStream().use { Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The second URI points at a file that is never written, so both adapters must cope with
        // an image that fails to load.
        val uris = listOf(Uri.fromFile(file), Uri.fromFile(java.io.File(context.cacheDir, "missing.png")))

        val viewer = ViewerAdapter().apply { submitList(uris) }
        val pages = laidOut(viewer)
        // Image loading is asynchronous, so the test waits until the first page has a drawable.
        waitFor("image loaded") { (pages.getChildAt(0) as PhotoView).drawable != null }

        val clicked = mutableListOf<Int>()
        val album = AlbumAdapter(onClick = { clicked += it }, onLongClick = {}).apply { submitList(uris) }
        val grid = laidOut(album)
        album.enterSelectMode()
        // In select mode a click toggles the row's index: the first click adds 1 and the second
        // removes it again.
        grid.getChildAt(1).performClick()
        assertEquals(setOf(1), album.selected)
        grid.getChildAt(1).performClick()
        assertTrue(album.selected.isEmpty())
        // `onClick` still fires with the position on both clicks in select mode, which gives [1,
        // 1].
        assertEquals(listOf(1, 1), clicked)
        album.toggleSelected(0)
        // The selection {0} is remapped through URI to new index: uris[0] now sits at 1, so the
        // selection becomes {1}.
        album.reindexSelection(mapOf(uris[0] to 1))
        assertEquals(setOf(1), album.selected)
        album.exitSelectMode()
        assertFalse(album.selectMode)
        // A photo inserted on top moves the bound items down without rebinding them.
        album.submitList(listOf(Uri.fromFile(java.io.File(context.cacheDir, "new.png"))) + uris)
        // Waits until the insert has been applied to the layout, so the holders report their new
        // positions.
        waitFor("inserted") { album.itemCount == 3 && !grid.hasPendingAdapterUpdates() }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The holder that was bound at position 0 now sits at 1, and the click reports 1, so
        // clicks use the current adapter position and not the position at bind time.
        assertEquals(1, clicked.last())
    }

    @Test
    fun base64ImagesDecodeAndInvalidBase64GivesNull() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Round trip: a 5×3 PNG, once Base64-encoded, must decode to a bitmap 5 pixels wide.
        assertEquals(5, ApiClient.parseBase64Image(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))!!.width)
        assertNull(ApiClient.parseBase64Image("@@not base64@@"))
    }

    @Test
    fun fileSizesAndNotUploadedPhotos() = runBlocking {
        signIn()
        val photo = PhotoStorage.savePhoto(context, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))!!
        val other = PhotoStorage.savePhoto(context, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))!!
        assertEquals(java.io.File(photo.filePath).length(), PhotoStorage.getFileSize(context, photo))
        // A missing file yields a size of 0 and no exception.
        assertEquals(0L, PhotoStorage.getFileSize(context, photo.copy(filePath = "/missing.jpg")))
        assertEquals("512 B", PhotoStorage.formatFileSize(512))
        // 1536 / 1024 = 1.5. The expected strings go through `String.format`, so the decimal
        // separator follows the default locale, just as the formatter's does.
        assertEquals(String.format("%.1f KB", 1.5), PhotoStorage.formatFileSize(1536))
        assertEquals(String.format("%.1f MB", 2.0), PhotoStorage.formatFileSize(2L * 1024 * 1024))
        // Gigabytes carry two decimals, while KB and MB carry one.
        assertEquals(String.format("%.2f GB", 1.0), PhotoStorage.formatFileSize(1024L * 1024 * 1024))

        PhotoStorage.uploadPhotoToCloud(context, other)!!
        // After `other` is uploaded, only `photo` remains on the not-uploaded list.
        assertEquals(listOf(photo.id), PhotoStorage.getNotUploadedPhotos(context).map { it.id })
        backendDown { assertNull(PhotoStorage.uploadPhotoToCloud(context, photo)) }
        // A failed upload returns null but keeps the photo on the not-uploaded list, now marked as
        // failed.
        assertEquals(cn.norbevia.mxjcamera.storage.Photo.STATUS_FAILED, PhotoStorage.getNotUploadedPhotos(context).single().uploadStatus)
    }
}
