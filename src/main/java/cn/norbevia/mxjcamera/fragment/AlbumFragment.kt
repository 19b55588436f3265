/*
 * Shows the signed-in user's photos in a grid, supports multi-select by long press, and uploads or
 * deletes the selected photos. loadPhotos first syncs cloud deletions, then reads the local list
 * into photos and submits it to the adapter. Submitting that list exits selection mode. Tap,
 * long-press and action-button handlers read adapter.selected and filter photos by those ids.
 * After an upload or delete batch, loadPhotos runs again to refresh the grid and status badges.
 * The column count follows screen width and is rechecked on layout and configuration changes.
 */
package cn.norbevia.mxjcamera.fragment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import cn.norbevia.mxjcamera.PhotoAdapter
import cn.norbevia.mxjcamera.R
import cn.norbevia.mxjcamera.ViewerActivity
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.databinding.FragmentAlbumBinding
import cn.norbevia.mxjcamera.storage.CloudDeleteSync
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 相册目录fragment
 * <p>
 * 负责相册的加载、云端同步和用户交互
 *
 */
class AlbumFragment : Fragment() {

    private lateinit var binding: FragmentAlbumBinding
    private lateinit var adapter: PhotoAdapter
    /**
     * Holds the last list that loadPhotos loaded; upload and delete only act on selected ids that
     * appear in this list.
     */
    private var photos: List<Photo> = emptyList()
    /**
     * Blocks a second upload batch while one is running; it is cleared only after the whole loop
     * finishes.
     */
    private var isUploading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAlbumBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping toggles a photo in selection mode and opens the viewer otherwise; long press
        // always toggles, entering selection mode first if needed.
        adapter = PhotoAdapter(
            onClick = { id ->
                if (adapter.selectMode) {
                    // 多选模式下点击 = 切换选中状态
                    adapter.toggleSelected(id)
                    adapter.notifyDataSetChanged()
                    updateTopBar()
                } else {
                    // 普通模式下点击 = 打开大图预览
                    startActivity(Intent(requireContext(), ViewerActivity::class.java)
                        .putExtra("photo_id", id))
                }
            },
            onLongClick = { id ->
                if (!adapter.selectMode) {
                    // The first long press enters selection mode and then selects the pressed
                    // photo; a long press on an already selected photo deselects it.
                    adapter.enterSelectMode()
                }
                adapter.toggleSelected(id)
                adapter.notifyDataSetChanged()
                updateTopBar()
            },
            getThumbnail = { photo -> PhotoStorage.getThumbnail(requireContext(), photo, 200, 200) },
            getUploadStatus = { it.uploadStatus }
        )

        // 响应式布局：根据屏幕宽度自适应列数
        val spanCount = calculateSpanCount()
        // The layout-change listener below keeps this instance and compares its spanCount with a
        // fresh calculation.
        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        binding.grid.layoutManager = layoutManager
        binding.grid.adapter = adapter
        binding.btnUploadSelected.setOnClickListener { uploadSelected() }
        binding.btnDeleteSelected.setOnClickListener { deleteSelected() }

        // 延迟加载，等视图测量完成
        binding.grid.post { loadPhotos() }

        // 监听屏幕尺寸或方向变化，动态调整列数
        binding.grid.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val newSpanCount = calculateSpanCount()
            // The span is reassigned only when the count changes, so routine layout passes do not
            // trigger a full rebind.
            if (newSpanCount != layoutManager.spanCount) {
                layoutManager.spanCount = newSpanCount
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 根据当前屏幕宽度计算合适的列数
     * 目标：每张照片约120dp
     */
    private fun calculateSpanCount(): Int {
        val displayMetrics = resources.displayMetrics
        // 每列目标宽度 ~120dp
        val targetItemWidthDp = 120f
        // Uses the whole display width, not the grid's width. For example, 1080 px at density 2.75
        // gives 1080 / 330 = 3.27, so 3 columns; 2560 px at density 2 gives 10.67, which is
        // clamped to 6.
        var spanCount = (displayMetrics.widthPixels / (targetItemWidthDp * displayMetrics.density)).toInt()
        // 最少3列，最多6列
        if (spanCount < 3) spanCount = 3
        if (spanCount > 6) spanCount = 6
        return spanCount
    }

    override fun onResume() {
        super.onResume()
        // Width is 0 until the grid has been measured, so this skips the first resume; the posted
        // load in onViewCreated covers that case. Later resumes, such as returning from
        // ViewerActivity, reload the list.
        if (binding.grid.width > 0) {
            loadPhotos()
        }
    }

    /**
     * 动态处理横竖屏切换
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 重新计算列数
        val layoutManager = binding.grid.layoutManager as? GridLayoutManager
        // This only sets the new span; the rebind is posted afterwards so it runs after the new
        // layout pass.
        if (layoutManager != null) {
            val newSpanCount = calculateSpanCount()
            if (newSpanCount != layoutManager.spanCount) {
                layoutManager.spanCount = newSpanCount
            }
        }
        // 延迟刷新以适应新的布局
        binding.grid.post { adapter.notifyDataSetChanged() }
    }

    fun loadPhotos() {
        // When logged out, the grid is emptied with the login hint and no sync or load happens.
        if (!UserManager.isLoggedIn(requireContext())) {
            binding.emptyHint.text = "请先登录"
            binding.emptyState.visibility = View.VISIBLE
            binding.localHintBar.visibility = View.GONE
            adapter.submitList(emptyList())
            return
        }

        // Cloud deletions are synced before the local list is read, so photos removed elsewhere do
        // not show up again.
        lifecycleScope.launch {
            // 先同步云端删除状态 → 然后再加载照片列表
            CloudDeleteSync.sync(requireContext())

            photos = PhotoStorage.getPhotosForCurrentUser(requireContext())

            withContext(Dispatchers.Main) {
                val isEmpty = photos.isEmpty()
                if (isEmpty) {
                    // Replaces the login hint left by a load while logged out.
                    binding.emptyHint.text = "还没有照片"
                    binding.emptyState.visibility = View.VISIBLE
                    binding.localHintBar.visibility = View.VISIBLE
                } else {
                    binding.emptyState.visibility = View.GONE
                    binding.localHintBar.visibility = View.GONE
                }
                // The callback runs once the new list is committed, which clears any selection
                // that may point at photos that no longer exist.
                adapter.submitList(photos) {
                    // 列表刷新后退出选择模式
                    exitSelectMode()
                }
            }
        }
    }

    private fun updateTopBar() {
        val count = adapter.selected.size
        if (adapter.selectMode) {
            // Selection mode with zero photos selected shows the generic prompt instead of a
            // count.
            binding.titleText.text = if (count > 0) "已选择 $count 张" else "选择照片"
            binding.titleText.setTextColor(requireContext().getColor(R.color.primary_start))
            binding.actionButtons.visibility = View.VISIBLE
        } else {
            // If the adapter has already left selection mode, the title bar and action buttons are
            // reset here.
            exitSelectMode()
        }
    }

    fun exitSelectMode() {
        adapter.exitSelectMode()
        binding.titleText.text = "本地相册"
        binding.titleText.setTextColor(requireContext().getColor(R.color.text_primary))
        binding.actionButtons.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }


    private fun uploadSelected() {
        if (adapter.selected.isEmpty()) {
            toast("请先长按照片进行多选")
            return
        }

        // Takes a copy of the selection when the button is tapped. Already uploaded photos are
        // skipped, so 5 selected with 2 uploaded gives a dialog for 3 photos.
        val selectedIds = adapter.selected.toList()
        val toUpload = photos.filter { it.id in selectedIds && !it.isUploaded() }
        if (toUpload.isEmpty()) {
            toast("所选照片已全部上传")
            exitSelectMode()
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle("上传到云端")
            .setMessage("将上传 ${toUpload.size} 张照片到云端，同步到小程序")
            .setPositiveButton("上传") { _, _ ->
                doUpload(toUpload)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 执行上传并显示进度
     */
    private fun doUpload(photos: List<Photo>) {
        if (isUploading) {
            toast("正在上传中，请稍候...")
            return
        }
        isUploading = true
        // Both action buttons are disabled until the batch ends, so a delete cannot run during an
        // upload.
        binding.btnUploadSelected.isClickable = false
        binding.btnDeleteSelected.isClickable = false
        binding.titleText.text = "上传中 0%"

        lifecycleScope.launch {
            var uploaded = 0
            var failed = 0
            var errorMsg: String? = null

            // Photos upload one at a time. The progress text shows the position in the batch plus
            // that photo's own percentage.
            for ((index, photo) in photos.withIndex()) {
                withContext(Dispatchers.Main) {
                    binding.titleText.text = "上传中 ${index + 1}/${photos.size} · 0%"
                }
                val result = PhotoStorage.uploadPhotoToCloudWithError(requireContext(), photo) { pct ->
                    activity?.runOnUiThread {
                        binding.titleText.text = "上传中 ${index + 1}/${photos.size} · $pct%"
                    }
                }
                // A non-null photo in the result counts as success; only the last failure's
                // message is kept for the toast.
                if (result.photo != null) {
                    uploaded++
                } else {
                    failed++
                    errorMsg = result.errorMessage
                }
            }

            isUploading = false
            withContext(Dispatchers.Main) {
                binding.btnUploadSelected.isClickable = true
                binding.btnDeleteSelected.isClickable = true
                // The three outcomes are all succeeded, mixed, or all failed. For example, 2
                // uploaded and 1 failed shows both counts plus the last error.
                if (failed == 0) {
                    toast("上传成功 $uploaded 张")
                } else if (uploaded > 0) {
                    toast("上传完成：成功 $uploaded，失败 $failed\n${errorMsg ?: ""}")
                } else {
                    toast(errorMsg ?: "上传失败")
                }
                // The reload refreshes upload badges, and its submitList callback leaves selection
                // mode.
                loadPhotos()
            }
        }
    }

    private fun deleteSelected() {
        if (adapter.selected.isEmpty()) {
            toast("请先长按照片进行多选")
            return
        }

        val toDelete = photos.filter { it.id in adapter.selected }
        if (toDelete.isEmpty()) {
            exitSelectMode()
            return
        }

        // The uploaded count picks the stronger warning, because deleting those photos also
        // removes their cloud copies.
        val uploadedCount = toDelete.count { it.isUploaded() }
        val hint = if (uploadedCount > 0) {
            "将删除 ${toDelete.size} 张照片。\n其中有 ${uploadedCount} 张已同步到云端，删除后将同时删除云端数据。"
        } else {
            "将删除 ${toDelete.size} 张照片，不可恢复。"
        }

        AlertDialog.Builder(requireContext())
            .setTitle("删除照片")
            .setMessage(hint)
            .setPositiveButton("删除") { _, _ ->
                doDelete(toDelete)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(toDelete: List<Photo>) {
        // Deletes run one after another; only successes are counted, and failures are not reported
        // separately.
        lifecycleScope.launch {
            var deleted = 0
            for (photo in toDelete) {
                val ok = PhotoStorage.deletePhotoWithCloud(requireContext(), photo)
                if (ok) deleted++
            }
            withContext(Dispatchers.Main) {
                toast("已删除 ${deleted} 张")
                loadPhotos()
            }
        }
    }

    fun toast(msg: String) {
        // The toast is posted through the host activity's UI thread; if the fragment has no
        // activity, nothing is shown.
        activity?.runOnUiThread {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }
}
