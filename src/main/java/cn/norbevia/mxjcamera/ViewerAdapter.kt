package cn.norbevia.mxjcamera

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import cn.norbevia.mxjcamera.databinding.ItemViewerBinding

import coil.Coil
import coil.request.ImageRequest

/**
 * 浏览页的大图列表 Adapter。
 *
 * 功能：
 * - 用 PhotoView 显示图片，支持缩放
 * - 用 Coil 异步加载 Uri，crossfade 淡入动画
 * - 单击图片触发 onTap 回调
 *
 * 关键设计：
 * - 用 ListAdapter + DiffUtil，URI 列表变更时差量刷新。
 */
class ViewerAdapter(
    private val onTap: () -> Unit = {}
) : ListAdapter<Uri, ViewerAdapter.VH>(DIFF) {

    companion object {
        /** Uri 全等比较：相同 URI = 同一张图（Uri 本身就是图片唯一标识）。 */
        val DIFF = object : DiffUtil.ItemCallback<Uri>() {
            // A URI is its own identity, so both checks are plain equality. A different image
            // saved under the same URI is not seen as changed and will not be rebound.
            override fun areItemsTheSame(o: Uri, n: Uri): Boolean = o == n
            override fun areContentsTheSame(o: Uri, n: Uri): Boolean = o == n
        }
    }

    /** inflate PhotoView 项 → 包 ViewHolder。 */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToParent is false because RecyclerView attaches item views itself.
        val b = ItemViewerBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VH(b)
    }

    /** 绑定对应位置图片。 */
    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * 内部 ViewHolder：持有 PhotoView 项的 binding。
     */
    inner class VH(val b: ItemViewerBinding) : RecyclerView.ViewHolder(b.root) {

        /**
         * 绑定 URI → Coil 异步加载 → PhotoView 显示。
         *
         * - crossfade(true)：淡入动画，避免切换时硬切
         * - setOnPhotoTapListener：单击回调
         */
        fun bind(uri: Uri) {
            // The tap listener below is replaced on every bind, so a recycled holder never keeps an
            // older callback.
            Coil.imageLoader(b.root.context).enqueue(
                ImageRequest.Builder(b.root.context)
                    .data(uri)
                    .target(b.root)
                    .crossfade(true)
                    .build()
            )
            // PhotoView 单击回调：通知外部
            b.root.setOnPhotoTapListener { _, _, _ -> onTap() }
        }
    }
}
