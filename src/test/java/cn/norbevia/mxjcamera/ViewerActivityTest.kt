/*
 * Robolectric tests of ViewerActivity and PhotoViewerAdapter. savePhotos signs in, saves n bitmaps
 * through PhotoStorage and returns the user's photos, and open launches the viewer on a photo_id
 * extra and waits for its page indicator. The tests cover the starting page and swiping, tapping
 * to toggle the controls, deleting (including a deletion made elsewhere while the viewer is
 * stopped, and closing after the last photo), a page rebound while its old photo is still loading,
 * and sharing through FileProvider. The controller field set by open lets a test drive the
 * activity's lifecycle afterwards.
 */
package cn.norbevia.mxjcamera

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoDatabase
import cn.norbevia.mxjcamera.storage.PhotoStorage
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest : AppTest() {

    private fun savePhotos(n: Int): List<Photo> = runBlocking {
        signIn()
        (1..n).map {
            // Sizes grow with the index: photo 1 is 40×30 and photo 2 is 80×60. Tests can
            // therefore tell which photo a view shows by its drawable width, where 40 means the
            // first.
            PhotoStorage.savePhoto(context, Bitmap.createBitmap(40 * it, 30 * it, Bitmap.Config.ARGB_8888))!!
        }
        // The tests assume the pager shows this list in the same order, so opening photos[1] gives
        // "2 / 3".
        PhotoStorage.getPhotosForCurrentUser(context)
    }

    private lateinit var controller: ActivityController<ViewerActivity>

    private fun open(photoId: Long): ViewerActivity {
        val intent = Intent(context, ViewerActivity::class.java).putExtra("photo_id", photoId)
        // Kept in a field so the delete test can pause, stop, start and resume the same activity.
        controller = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup()
        val activity = controller.get()
        // The indicator stays empty until the photos have loaded in the background.
        waitFor("photos") { activity.findViewById<TextView>(R.id.page_indicator).text.isNotEmpty() }
        return activity
    }

    private fun ViewerActivity.indicator() = findViewById<TextView>(R.id.page_indicator).text.toString()
    private fun ViewerActivity.pager() = findViewById<ViewPager2>(R.id.pager)

    @Test
    fun opensOnTheNamedPhotoAndSwipingMovesTheIndex() {
        val photos = savePhotos(3)
        val activity = open(photos[1].id)
        assertEquals("2 / 3", activity.indicator())
        assertTrue(activity.findViewById<TextView>(R.id.info_date_time_center).text.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        // Sets the page directly instead of swiping. Idling the looper lets the page-change
        // callback update the indicator.
        activity.pager().currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3 / 3", activity.indicator())
    }

    @Test
    fun tapOnThePhotoTogglesTheControls() {
        val photos = savePhotos(1)
        val activity = open(photos[0].id)
        // ViewPager2 holds its pages in a RecyclerView as its first child, and each page's view is
        // the PhotoView itself.
        val recycler = activity.pager().getChildAt(0) as RecyclerView
        // A width of 40 means the saved bitmap has loaded, rather than an empty or placeholder
        // drawable.
        waitFor("page with photo") {
            (recycler.getChildAt(0) as? PhotoView)?.drawable?.let { it.intrinsicWidth == 40 } == true
        }
        val photoView = recycler.getChildAt(0) as PhotoView
        val topBar = activity.findViewById<View>(R.id.top_bar)
        // Sends a down and an up 50 ms apart at the centre. It then advances the clock by 600 ms,
        // because the gesture detector waits out the double-tap interval before it reports a
        // single tap.
        fun tap() {
            val x = photoView.width / 2f
            val y = photoView.height / 2f
            val t = SystemClock.uptimeMillis()
            photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }
        tap()
        assertEquals(View.GONE, topBar.visibility)
        tap()
        assertEquals(View.VISIBLE, topBar.visibility)
    }

    @Test
    fun deleteRemovesThePhotoMovesOnAndClosesAfterTheLast() {
        // A day apart, so each photo shows a date of its own.
        val photos = savePhotos(4).mapIndexed { i, p -> p.copy(createdAt = p.createdAt - i * 86_400_000L) }
        // Stores the shifted createdAt values before the viewer opens. Photo 0 keeps its time, and
        // photo 3 is three days earlier.
        runBlocking { photos.forEach { PhotoDatabase.getDatabase(context).photoDao().update(it) } }
        val activity = open(photos[1].id)
        assertEquals("2 / 4", activity.indicator())
        val date = { activity.findViewById<TextView>(R.id.info_date_time_center).text.toString() }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        assertEquals(format.format(Date(photos[1].createdAt)), date())

        fun deleteCurrent() {
            activity.findViewById<View>(R.id.btn_delete).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        deleteCurrent()
        // After the second of four photos is deleted, the viewer stays at position 2, which now
        // holds the former third photo.
        waitFor("three left") { activity.indicator() == "2 / 3" }
        assertEquals(format.format(Date(photos[2].createdAt)), date())
        assertFalse(File(photos[1].filePath).exists())
        assertEquals(listOf(photos[0].id, photos[2].id, photos[3].id), runBlocking { PhotoStorage.getPhotosForCurrentUser(context) }.map { it.id })

        // The shown photo is deleted elsewhere; back in the viewer the next one takes its page.
        controller.pause().stop()
        runBlocking { PhotoStorage.deletePhoto(context, photos[2]) }
        // On resume the viewer must notice that photos[2] is gone and show photos[3] in its place.
        controller.start().resume()
        waitFor("two left") { activity.indicator() == "2 / 2" }
        assertEquals(format.format(Date(photos[3].createdAt)), date())

        deleteCurrent()
        waitFor("one left") { activity.indicator() == "1 / 1" }
        deleteCurrent()
        // Deleting the only remaining photo finishes the activity instead of leaving an empty
        // pager.
        waitFor("viewer closed") { activity.isFinishing }
        assertTrue(runBlocking { PhotoStorage.getPhotosForCurrentUser(context) }.isEmpty())
    }

    @Test
    fun aPageReboundBeforeItsPhotoLoadedShowsOnlyTheNewPhoto() {
        val shown = savePhotos(1).single()
        // A 70-pixel-wide PNG, so it cannot be mistaken for the saved 40-pixel photo.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(70, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A new id and album mode with a content URI make the adapter read this photo through the
        // content resolver, whose stream the test controls.
        val slow = shown.copy(id = shown.id + 1, saveMode = Photo.MODE_ALBUM, filePath = "content://media/external/images/media/77")
        val release = java.util.concurrent.CountDownLatch(1)
        val read = java.util.concurrent.CountDownLatch(1)
        // The read blocks until release is counted down. Closing the stream counts down read,
        // which tells the test that the loader has finished with it.
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse(slow.filePath)) {
            release.await()
            object : java.io.ByteArrayInputStream(png) { override fun close() = read.countDown() }
        }
        val adapter = PhotoViewerAdapter {}
        adapter.submitList(listOf(slow, shown))
        val holder = adapter.createViewHolder(android.widget.FrameLayout(context), 0)
        // The holder is bound to the slow photo and then rebound to the saved one before the slow
        // read can return.
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        waitFor("new photo") { holder.b.root.drawable?.intrinsicWidth == 40 }
        release.countDown()
        read.await()
        // The sleep and idle let any result posted by the late load arrive. The width must still
        // be 40, not 70.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(40, holder.b.root.drawable.intrinsicWidth)
    }

    @Test
    fun shareSendsAFileProviderUri() {
        val photos = savePhotos(1)
        val activity = open(photos[0].id)
        activity.findViewById<View>(R.id.btn_share).performClick()
        var chooser: Intent? = null
        waitFor("chooser") { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // getParcelableExtra without a class argument is deprecated on newer APIs but still
        // returns the extra.
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("cn.norbevia.mxjcamera.fileprovider", uri.authority)
        // Reads the shared URI back through FileProvider to check that it resolves to a non-empty
        // file.
        context.contentResolver.openInputStream(uri)!!.use { assertTrue(it.readBytes().isNotEmpty()) }
    }
}
