/*
 * Shows the home panel with three cards. The capture card starts CaptureActivity, and the album
 * and settings cards ask the host MainActivity to switch tabs. The binding is set in onCreateView
 * before onViewCreated attaches the click listeners. Under any other host activity, the safe cast
 * makes the album and settings taps do nothing.
 */
package cn.norbevia.mxjcamera.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import cn.norbevia.mxjcamera.MainActivity
import cn.norbevia.mxjcamera.databinding.FragmentHomeBinding

/**
 * 主页面板：功能入口卡片。
 *
 * 功能：
 * - 展示三个功能入口卡片：拍摄、相册、设置
 * - 点击拍摄卡片 → 启动 CaptureActivity
 * - 点击相册卡片 → 切换到相册 Tab
 * - 点击设置卡片 → 切换到设置 Tab
 */
class HomeFragment : Fragment() {

    /**
     * This property is only assigned in onCreateView, so reading it earlier throws.
     */
    private lateinit var binding: FragmentHomeBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 拍摄卡片：启动 CaptureActivity
        binding.cardCapture.setOnClickListener {
            startActivity(Intent(requireContext(), CaptureActivity::class.java))
        }

        // 相册卡片：切换到相册 Tab（tab index 2）
        binding.cardAlbum.setOnClickListener {
            (activity as? MainActivity)?.switchTab(2)
        }

        // 设置卡片：切换到设置 Tab（tab index 3）
        binding.cardSettings.setOnClickListener {
            (activity as? MainActivity)?.switchTab(3)
        }
    }
}
