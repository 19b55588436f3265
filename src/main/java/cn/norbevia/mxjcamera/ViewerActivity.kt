/*
 * Shows the current user's photos as a full-screen, horizontally swiped pager with a back, delete
 * and share bar, plus a date/time label and a page counter. The photo list is loaded again from
 * PhotoStorage on every resume and after every delete. After each load it is handed to the
 * adapter, and the pager position, counter and date are set inside the submitList callback. A tap
 * on a page hides or shows the top bar and counter, and updateInfoPosition then chooses the date
 * label from that visibility flag and the screen orientation. The delete and share actions always
 * act on the photo at the pager's current item.
 */
package cn.norbevia.mxjcamera

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import cn.norbevia.mxjcamera.databinding.ActivityViewerBinding
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 大图查看器：全屏、左右滑动、沉浸式。
 * 轻触图片切换工具栏显隐。
 */
class ViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityViewerBinding
    /**
     * The adapter is created with the activity, so the tap callback is ready before the pager is
     * wired in onCreate.
     */
    private val adapter = PhotoViewerAdapter(
        onTap = { toggleControls() }
    )
    private var photos: List<Photo> = emptyList()
    /**
     * Only the first load jumps to the photo named in the intent; later reloads keep whatever page
     * the pager is on.
     */
    private var firstLoad = true
    /**
     * The bars start out visible, and updateInfoPosition reads this flag to decide which date
     * label to show.
     */
    private var controlsVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        applyImmersive()

        binding.pager.adapter = adapter
        binding.pager.orientation = ViewPager2.ORIENTATION_HORIZONTAL

        binding.btnBack.setOnClickListener { finish() }
        binding.btnDelete.setOnClickListener { confirmDeleteCurrent() }
        binding.btnShare.setOnClickListener { shareCurrentPhoto() }

        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicator()
                updatePhotoInfo()
            }
        })

        // This sets the date label's placement for the starting orientation;
        // onConfigurationChanged repeats it on rotation.
        updateInfoPosition()
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate picks up photos added or removed while the viewer
        // was in the background.
        loadPhotos()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, reapplies the full-screen flags.
        if (hasFocus) applyImmersive()
    }

    private fun applyImmersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun toggleControls() {
        controlsVisible = !controlsVisible
        binding.topBar.visibility = if (controlsVisible) View.VISIBLE else View.GONE
        binding.pageIndicator.visibility = if (controlsVisible) View.VISIBLE else View.GONE
        updateInfoPosition()
    }

    private fun loadPhotos() {
        lifecycleScope.launch {
            photos = PhotoStorage.getPhotosForCurrentUser(this@ViewerActivity)
            withContext(Dispatchers.Main) {
                // An empty list closes the viewer, because no page could be shown.
                if (photos.isEmpty()) { finish(); return@withContext }
                adapter.submitList(photos) {
                    val startIndex = if (firstLoad) {
                        // A missing extra gives -1, and an id not in the list gives index 0; with
                        // ids [5, 9, 12] and photo_id 9 the viewer opens at index 1.
                        val targetId = intent.getLongExtra("photo_id", -1L)
                        val idx = photos.indexOfFirst { it.id == targetId }
                        if (idx >= 0) idx else 0
                    } else binding.pager.currentItem
                    firstLoad = false
                    // The list is known to be non-empty here, so photos.size - 1 is at least 0. If
                    // a reload shrinks the list from 5 to 3 photos while the pager is on index 4,
                    // this clamps it to 2.
                    val safeIndex = startIndex.coerceAtMost(photos.size - 1)
                    binding.pager.setCurrentItem(safeIndex, false)
                    // The page index may stay the same while its photo changed, and then no
                    // page-selected callback refreshes the date.
                    updateIndicator()
                    updatePhotoInfo()
                }
            }
        }
    }

    private fun updateIndicator() {
        val total = photos.size
        val current = binding.pager.currentItem
        // The counter is 1-based, so item 0 of 3 reads "1 / 3".
        binding.pageIndicator.text = if (total > 0) "${current + 1} / $total" else "0 / 0"
    }

    private fun updatePhotoInfo() {
        val current = binding.pager.currentItem
        // The guard guards against a pager position that runs past the list while it is being
        // replaced.
        if (current < 0 || current >= photos.size) return
        val photo = photos[current]
        // createdAt is read as epoch milliseconds, and any formatting failure shows "-" in its
        // place.
        val dateTimeText = try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.format(Date(photo.createdAt))
        } catch (_: Exception) { "-" }
        binding.infoDateTimeBar.text = dateTimeText
        // Both labels get the same text, and updateInfoPosition decides which one is visible.
        binding.infoDateTimeCenter.text = dateTimeText
    }

    private fun updateInfoPosition() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val ctrlVisible = controlsVisible

        // In landscape the date sits in the top bar and hides with it. In portrait the spacer is
        // kept and a centered date shows only while the controls are visible.
        if (isLandscape) {
            binding.infoDateTimeBar.visibility = if (ctrlVisible) View.VISIBLE else View.GONE
            binding.topSpacer.visibility = View.GONE
            binding.infoDateTimeCenter.visibility = View.GONE
        } else {
            binding.infoDateTimeBar.visibility = View.GONE
            binding.topSpacer.visibility = View.VISIBLE
            binding.infoDateTimeCenter.visibility = if (ctrlVisible) View.VISIBLE else View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateInfoPosition()
    }

    private fun shareCurrentPhoto() {
        val current = binding.pager.currentItem
        if (current < 0 || current >= photos.size) { toast("没有照片"); return }
        val photo = photos[current]
        // The share URI is built on the IO dispatcher, and the chooser is started back on the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val uri = PhotoStorage.getShareUri(this@ViewerActivity, photo)
            withContext(Dispatchers.Main) {
                if (uri == null) { toast("无法分享照片"); return@withContext }
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Read permission is granted so the receiving app can open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(intent, "分享照片"))
            }
        }
    }

    private fun confirmDeleteCurrent() {
        val current = binding.pager.currentItem
        if (current < 0 || current >= photos.size) return
        val photo = photos[current]
        // Uploaded photos get a stronger warning, because deletePhotoWithCloud also removes the
        // cloud copy.
        val msg = if (photo.isUploaded()) "删除这张照片？\n该照片已同步到云端，删除后将同时删除云端数据，不可恢复。"
        else "删除这张照片？不可恢复。"
        // The position is captured when the dialog opens, so deleteAt checks it again against the
        // list as it is at confirmation.
        AlertDialog.Builder(this)
            .setTitle("删除照片")
            .setMessage(msg)
            .setPositiveButton("删除") { _, _ -> deleteAt(current) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteAt(pos: Int) {
        if (pos < 0 || pos >= photos.size) return
        val photo = photos[pos]
        lifecycleScope.launch {
            // The result only chooses the toast; the list is reloaded whether the delete worked or
            // failed.
            val ok = PhotoStorage.deletePhotoWithCloud(this@ViewerActivity, photo)
            withContext(Dispatchers.Main) {
                if (ok) toast("已删除") else toast("删除失败")
            }
            photos = PhotoStorage.getPhotosForCurrentUser(this@ViewerActivity)
            withContext(Dispatchers.Main) {
                if (photos.isEmpty()) { finish(); return@withContext }
                // Deleting the last of 4 photos at index 3 leaves 3 photos, so the pager moves to
                // index 2.
                val safePos = pos.coerceAtMost(photos.size - 1)
                adapter.submitList(photos) {
                    binding.pager.setCurrentItem(safePos, false)
                    updateIndicator()
                    updatePhotoInfo()
                }
            }
        }
    }

    private fun toast(msg: String) {
        // Posting through runOnUiThread lets this be called from any coroutine dispatcher.
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }
}
