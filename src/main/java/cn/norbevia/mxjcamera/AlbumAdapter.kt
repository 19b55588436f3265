/*
 * Shows image URIs as square thumbnails loaded through Coil and keeps a multi-select state over
 * them. Binding reads selectMode and the selected positions to show the overlay and check mark.
 * Taps and long presses pass the current adapter position to the two constructor callbacks.
 * Selection is held by position, so the caller remaps it with reindexSelection after the list
 * changes. The caller must also notify the adapter after enterSelectMode or exitSelectMode, which
 * only change state.
 */
package cn.norbevia.mxjcamera

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.norbevia.mxjcamera.databinding.ItemAlbumBinding
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

class AlbumAdapter(
    private val onClick: (pos: Int) -> Unit,
    private val onLongClick: (pos: Int) -> Unit,
) : ListAdapter<Uri, AlbumAdapter.VH>(DIFF) {

    /** 是否处于多选状态。 */
    var selectMode: Boolean = false
        private set

    /** 当前选中项（按 adapter 位置）。 */
    val selected = mutableSetOf<Int>()

    /** 退出多选并清空所有勾选。 */
    fun exitSelectMode() {
        selectMode = false
        selected.clear()
    }

    /**
     * 列表变化后选中项的位置可能漂移；
     * 用 Uri 当稳定键映射到新位置。
     */
    fun reindexSelection(uriToPos: Map<Uri, Int>) {
        // getItem resolves each stored position against the list current at call time, so every
        // position must be a valid index there. URIs absent from the map drop out of the
        // selection.
        val selectedUris = selected.map { getItem(it) }
        selected.clear()
        selectedUris.forEach { uri -> uriToPos[uri]?.let { selected.add(it) } }
    }

    /** 切换某项勾选状态。 */
    fun toggleSelected(pos: Int) {
        // add returns false when the position is already present, and in that case it is removed
        // instead.
        if (!selected.add(pos)) selected.remove(pos)
    }

    inner class VH(val b: ItemAlbumBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(pos: Int) {
            val uri = getItem(pos)
            val loader: ImageLoader = Coil.imageLoader(b.thumb.context)
            val request = ImageRequest.Builder(b.thumb.context)
                .data(uri)
                .target(b.thumb)
                .crossfade(true)
                .build()
            loader.enqueue(request)
            val isChecked = pos in selected
            b.selectedOverlay.visibility = if (isChecked && selectMode) View.VISIBLE else View.GONE
            b.checkMark.visibility = if (isChecked && selectMode) View.VISIBLE else View.GONE
            // The position is read at tap time: an item moved by an insert above it is not
            // rebound. In select mode the item is toggled and rebound so its overlay updates, and
            // onClick runs in both modes.
            b.root.setOnClickListener {
                val current = bindingAdapterPosition
                if (current == RecyclerView.NO_POSITION) return@setOnClickListener
                if (selectMode) {
                    toggleSelected(current)
                    notifyItemChanged(current)
                    onClick(current)
                } else {
                    onClick(current)
                }
            }
            b.root.setOnLongClickListener {
                val current = bindingAdapterPosition
                if (current != RecyclerView.NO_POSITION) onLongClick(current)
                // Returning true consumes the long press, so the click listener does not also run.
                true
            }
        }
    }

    fun enterSelectMode() { selectMode = true }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Uri>() {
            // A URI is both its identity and its content, so list changes show up only as inserts,
            // removals and moves, never as content changes.
            override fun areItemsTheSame(o: Uri, n: Uri) = o == n
            override fun areContentsTheSame(o: Uri, n: Uri) = o == n
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // 宽度确定后把高度同步为宽度，保持条目为正方形。
        val b = ItemAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val vh = VH(b)
        b.root.viewTreeObserver.addOnGlobalLayoutListener {
            val w = vh.itemView.width
            // This runs on every layout pass of the tree. The height check stops further layout
            // requests once the item is square: a width of 270 sets the height to 270 once.
            if (w > 0 && vh.itemView.layoutParams.height != w) {
                vh.itemView.layoutParams.height = w
                vh.itemView.requestLayout()
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(position)
    }
}
