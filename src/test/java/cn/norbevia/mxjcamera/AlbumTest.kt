package cn.norbevia.mxjcamera

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.fragment.AlbumFragment
import cn.norbevia.mxjcamera.fragment.ProfileFragment
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoDatabase
import cn.norbevia.mxjcamera.storage.PhotoStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlbumTest : AppTest() {

    private lateinit var activity: MainActivity
    private val phone = "13812345678"

    private fun photos(): List<Photo> = runBlocking { PhotoStorage.getPhotosForCurrentUser(context) }

    private fun openAlbum(saved: Int, uploaded: Int = 0): RecyclerView {
        signIn(phone)
        runBlocking {
            repeat(saved) { PhotoStorage.savePhoto(context, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)) }
            photos().take(uploaded).forEach { PhotoStorage.uploadPhotoToCloud(context, it) }
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.nav_album).performClick()
        waitFor("album") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is AlbumFragment }
        val grid = activity.findViewById<RecyclerView>(R.id.grid)
        waitFor("grid items") { grid.childCount == saved && (saved > 0 || activity.findViewById<View>(R.id.empty_state).visibility == View.VISIBLE) }
        return grid
    }

    private fun select(grid: RecyclerView, vararg positions: Int) {
        grid.getChildAt(positions.first()).performLongClick()
        positions.drop(1).forEach { grid.getChildAt(it).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun pending() = runBlocking { PhotoDatabase.getDatabase(context).pendingCloudDeleteDao().count() }

    private fun title() = activity.findViewById<TextView>(R.id.title_text).text.toString()

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun emptyAlbumShowsHintAndColumnsFollowTheWidth() {
        val grid = openAlbum(0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_state).visibility)
        assertEquals(6, (grid.layoutManager as GridLayoutManager).spanCount)
        val album = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as AlbumFragment
        val hint = activity.findViewById<TextView>(R.id.empty_hint)
        UserManager.logout(context)
        album.loadPhotos()
        assertEquals("请先登录", hint.text.toString())
        signIn(phone = "13900000000")
        album.loadPhotos()
        waitFor("empty album hint") { hint.text.toString() == "还没有照片" }
    }

    @Test
    fun albumEntriesDeletedFromTheGalleryAreCleanedAndTheirCloudCopyQueued() {
        signIn(phone)
        context.getSharedPreferences("mxj_settings", android.content.Context.MODE_PRIVATE).edit().putBoolean("save_private", false).commit()
        val (gone, kept) = runBlocking {
            List(2) { PhotoStorage.savePhoto(context, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888))!! }
        }
        val uploaded = runBlocking { PhotoStorage.uploadPhotoToCloud(context, gone)!! }
        shadowOf(context.contentResolver).registerInputStreamSupplier(android.net.Uri.parse(gone.filePath)) {
            throw java.io.FileNotFoundException("deleted in the gallery")
        }
        // A photo that is still there but can't be read now is kept.
        shadowOf(context.contentResolver).registerInputStreamSupplier(android.net.Uri.parse(kept.filePath)) { throw SecurityException("no read permission") }
        assertEquals(listOf(kept.id), photos().map { it.id })
        assertEquals(uploaded.cloudId, runBlocking { PhotoDatabase.getDatabase(context).pendingCloudDeleteDao().getAll() }.single().cloudPhotoId)
    }

    @Test
    fun multiSelectUploadMarksPhotosUploadedWithBadges() {
        val grid = openAlbum(3)
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        grid.getChildAt(1).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component?.className)
        assertEquals(photos()[1].id, viewer.getLongExtra("photo_id", -1))
        select(grid, 0, 2)
        assertEquals("已选择 2 张", title())
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.check_mark).visibility)
        activity.findViewById<View>(R.id.btn_upload_selected).performClick()
        confirm()
        waitFor("uploaded") { lastToast() == "上传成功 2 张" }
        waitFor("reloaded") { title() == "本地相册" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.action_buttons).visibility)
        assertEquals(2, photos().count { it.isUploaded() })
        assertEquals(2, server.photosOf(phone).size)
        waitFor("badges") { (0 until grid.childCount).count { grid.getChildAt(it).findViewById<View>(R.id.status_container).visibility == View.VISIBLE } == 2 }

        select(grid, 0)
        activity.findViewById<View>(R.id.btn_upload_selected).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("所选照片已全部上传", lastToast())
    }

    @Test
    fun deletingUploadedPhotosDeletesInTheCloudOrQueuesWhenDown() {
        val g = openAlbum(2, uploaded = 2)
        assertEquals(2, server.photosOf(phone).size)

        select(g, 0)
        activity.findViewById<View>(R.id.btn_delete_selected).performClick()
        confirm()
        waitFor("deleted") { lastToast() == "已删除 1 张" }
        assertEquals(1, server.photosOf(phone).size)

        waitFor("one left") { g.childCount == 1 }
        backendDown {
            select(g, 0)
            activity.findViewById<View>(R.id.btn_delete_selected).performClick()
            confirm()
            waitFor("queued") { pending() == 1 && lastToast() == "已删除 1 张" && g.childCount == 0 && title() == "本地相册" }
            assertTrue(photos().isEmpty())
        }
        assertEquals(1, server.photosOf(phone).size)
        // The album's next load retries the queued cloud delete.
        activity.findViewById<View>(R.id.nav_home).performClick()
        activity.findViewById<View>(R.id.nav_album).performClick()
        waitFor("retried") { pending() == 0 && server.photosOf(phone).isEmpty() }
    }

    @Test
    fun clearAllPhotosWarnsAboutTheCloudAndDeletesEverywhere() {
        openAlbum(2, uploaded = 1)
        activity.findViewById<View>(R.id.nav_settings).performClick()
        waitFor("profile") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ProfileFragment }
        activity.findViewById<View>(R.id.clear_all_section).performClick()
        waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("将删除 2 张照片") && message.contains("其中有 1 张已同步到云端"))
        confirm()
        waitFor("cleared") { lastToast() == "已清空 2 张照片" }
        assertTrue(photos().isEmpty())
        assertTrue(server.photosOf(phone).isEmpty())
    }
}
