/*
 * Shows one photo per page at full size. Each bind decodes the photo with PhotoStorage.getBitmap
 * on the IO dispatcher and sets the result on the main thread, and a tap anywhere on the photo
 * calls onTap. Nothing is cached, so every bind of a page decodes its photo again.
 */
package cn.norbevia.mxjcamera

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.norbevia.mxjcamera.databinding.ItemViewerBinding
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoViewerAdapter(
    private val onTap: () -> Unit
) : ListAdapter<Photo, PhotoViewerAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Photo>() {
            // Pages are matched by id and compared with ==, so a changed Photo with the same id is
            // rebound and decoded again.
            override fun areItemsTheSame(o: Photo, n: Photo) = o.id == n.id
            override fun areContentsTheSame(o: Photo, n: Photo) = o == n
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemViewerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class VH(val b: ItemViewerBinding) : RecyclerView.ViewHolder(b.root) {
        // The photo this holder shows now, so a late decode for a recycled holder is dropped.
        private var currentPhotoId = -1L
        fun bind(photo: Photo) {
            currentPhotoId = photo.id
            // A recycled page shows nothing, not the previous photo, until the new one is decoded.
            b.root.setImageDrawable(null)
            CoroutineScope(Dispatchers.IO).launch {
                val bmp = PhotoStorage.getBitmap(itemView.context, photo)
                withContext(Dispatchers.Main) {
                    if (currentPhotoId != photo.id) return@withContext
                    // A failed decode shows the system placeholder instead of leaving the page
                    // blank.
                    if (bmp != null) b.root.setImageBitmap(bmp) else b.root.setImageResource(android.R.drawable.ic_menu_report_image)
                }
            }
            // The view and tap coordinates are ignored, so any tap on the photo gives the same
            // callback.
            b.root.setOnPhotoTapListener { _, _, _ ->
                onTap()
            }
        }
    }
}
