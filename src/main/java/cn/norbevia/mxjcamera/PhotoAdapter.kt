/*
 * Shows photos in a grid of square cells, marks the ones the caller has selected, shows a badge
 * with each photo's upload state, and loads thumbnails off the main thread into a memory cache
 * bounded by bytes. Selection state lives here. The methods that change it do not notify the
 * adapter, so overlays change only when a row is next bound. The caller supplies thumbnails and
 * upload status through lambdas, and clicks report the photo id back.
 */
package cn.norbevia.mxjcamera

import android.graphics.Bitmap
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.norbevia.mxjcamera.databinding.ItemAlbumBinding
import cn.norbevia.mxjcamera.storage.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoAdapter(
    private val onClick: (Long) -> Unit,
    private val onLongClick: (Long) -> Unit,
    private val getThumbnail: (Photo) -> Bitmap?,
    private val getUploadStatus: (Photo) -> Int,
    private val spanCount: Int = 3
) : ListAdapter<Photo, PhotoAdapter.VH>(DIFF) {

    companion object {
        /**
         * Rows are matched by id, and their contents are compared with ==, so any field change in
         * a Photo with the same id rebinds that row.
         */
        val DIFF = object : DiffUtil.ItemCallback<Photo>() {
            override fun areItemsTheSame(o: Photo, n: Photo) = o.id == n.id
            override fun areContentsTheSame(o: Photo, n: Photo) = o == n
        }
    }

    /**
     * This is read in bind and can only be changed through enterSelectMode and exitSelectMode.
     */
    var selectMode = false
        private set

    private val _selected = mutableSetOf<Long>()
    /**
     * This exposes the live set itself, so a reader sees later toggles.
     */
    val selected: Set<Long> get() = _selected

    fun enterSelectMode() { selectMode = true }
    /**
     * Clearing the set here means the next enterSelectMode starts with nothing selected.
     */
    fun exitSelectMode() { selectMode = false; _selected.clear() }
    /**
     * add returns false when the id is already present, so one call flips membership and two calls
     * leave it unselected.
     */
    fun toggleSelected(photoId: Long) { if (!_selected.add(photoId)) _selected.remove(photoId) }

    /**
     * Capacity counts bytes because sizeOf returns byteCount. For example, 12,582,912 bytes hold
     * 48 thumbnails of 256×256 ARGB_8888, which are 262,144 bytes each.
     */
    private val cache = object : LruCache<Long, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: Long, value: Bitmap): Int = value.byteCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // 设置正方形，假设 spanCount = 3，那么每个格子占屏幕宽度的1/3
        val screenWidth = if (parent.width > 0) parent.width else parent.context.resources.displayMetrics.widthPixels
        // This is an estimate before layout: with a 1080 px parent and spanCount 3, each cell is
        // 360 px tall. The screen width is used while the parent is unmeasured.
        b.root.layoutParams.height = screenWidth / spanCount
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(currentList[position])
    }

    inner class VH(val b: ItemAlbumBinding) : RecyclerView.ViewHolder(b.root) {
        private var currentPhotoId = -1L
        fun bind(photo: Photo) {
            // The background load checks this to tell whether the holder still shows the same
            // photo.
            currentPhotoId = photo.id
            // 确保宽高相等
            b.root.post {
                // Posting runs after layout, so the measured width corrects the estimate, such as
                // when spacing makes cells narrower than width / spanCount.
                val w = b.root.width
                // Requesting layout only on a mismatch avoids a relayout on every bind.
                if (w > 0 && b.root.layoutParams.height != w) {
                    b.root.layoutParams.height = w
                    b.root.requestLayout()
                }
            }

            val isSelected = photo.id in selected
            // Both views are set on every bind so a recycled holder does not keep another photo's
            // check mark.
            b.selectedOverlay.visibility = if (isSelected && selectMode) View.VISIBLE else View.GONE
            b.checkMark.visibility = if (isSelected && selectMode) View.VISIBLE else View.GONE

            // 上传状态显示
            val status = getUploadStatus(photo)
            // Any other status, such as not uploaded, hides the badge.
            when (status) {
                Photo.STATUS_UPLOADING -> { // 上传中
                    b.statusContainer.visibility = View.VISIBLE
                    b.statusIcon.setImageResource(R.drawable.ic_cloud_upload_small)
                    b.statusCheck.visibility = View.GONE
                }
                Photo.STATUS_UPLOADED -> { // 已上传
                    b.statusContainer.visibility = View.VISIBLE
                    b.statusIcon.setImageResource(R.drawable.ic_cloud_done_small)
                    b.statusCheck.visibility = View.VISIBLE
                }
                Photo.STATUS_FAILED -> { // 错误
                    b.statusContainer.visibility = View.VISIBLE
                    b.statusIcon.setImageResource(R.drawable.ic_cloud_error_small)
                    b.statusCheck.visibility = View.GONE
                }
                else -> { // 无状态
                    b.statusContainer.visibility = View.GONE
                }
            }

            // 缩略图加载
            val bmp = cache.get(photo.id)
            if (bmp != null) {
                b.thumb.setImageBitmap(bmp)
            } else {
                // On a cache miss the placeholder replaces any bitmap left from the recycled
                // holder.
                b.thumb.setImageResource(android.R.drawable.ic_menu_report_image)
                CoroutineScope(Dispatchers.IO).launch {
                    val bitmap = getThumbnail(photo)
                    // A null result is not cached, so the next bind tries again.
                    if (bitmap != null) cache.put(photo.id, bitmap)
                    // Checking here skips the hop to the main thread when the holder has already
                    // been rebound.
                    if (currentPhotoId == photo.id) {
                        withContext(Dispatchers.Main) {
                            // The holder can be rebound while waiting for the main thread, so the
                            // check is repeated there.
                            if (currentPhotoId == photo.id && bitmap != null) {
                                b.thumb.setImageBitmap(bitmap)
                            }
                        }
                    }
                }
            }
            // Listeners are replaced on each bind so they report the current photo's id.
            b.root.setOnClickListener { onClick(photo.id) }
            b.root.setOnLongClickListener {
                onLongClick(photo.id)
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }
}
