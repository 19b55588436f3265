/*
 * Shows a short toast anchored near the bottom of the screen, and can be called from any thread
 * because all work is posted to the main looper, so currentToast and dismissRunnable are only
 * touched on the main thread. Each call cancels the previous toast and its pending cancel, shows a
 * new toast, then schedules that toast's own early cancel.
 */
package cn.norbevia.mxjcamera.widget

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/**
 * QuickToast
 *
 * 可在任意线程中调用的快速 Toast 提示窗口。它内置了一个主线程处理器，并保证同一时间只显示一个 Toast。
 **/
object QuickToast {

    /**
     * 主线程 Handler
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 当前显示的 Toast（用于确保只保持一个 Toast）
     */
    private var currentToast: Toast? = null

    /**
     * 当前计划的 dismiss Runnable
     */
    private var dismissRunnable: Runnable? = null

    /**
     * 显示一个快速 Toast，自动取消上一个
     *
     * @param context Context
     * @param msg 要显示的文本
     * @param yOffset 距底部距离（像素）
     */
    fun show(context: Context, msg: String, yOffset: Int = 60) {
        handler.post {
            // 取消上一次还没结束的 Toast
            currentToast?.cancel()
            // The old runnable reads currentToast when it runs, so leaving it queued would cut the
            // new toast short.
            dismissRunnable?.let { handler.removeCallbacks(it) }

            val toast = Toast(context)
            // 样式设置（API 30 起不再支持自定义 View，要做兼容处理）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val tv = TextView(context).apply {
                    text = msg
                    setTextColor(Color.parseColor("#EEFFFFFF"))
                    textSize = 13f
                    setPadding(40, 16, 40, 16)
                    setBackgroundColor(Color.parseColor("#99000000"))
                    gravity = Gravity.CENTER
                }
                try {
                    // If assigning the custom view throws, the toast falls back to plain text.
                    toast.view = tv
                } catch (_: Exception) {
                    toast.setText(msg)
                }
            } else {
                toast.setText(msg)
            }

            toast.duration = Toast.LENGTH_SHORT
            // 底部显示
            toast.setGravity(Gravity.BOTTOM, 0, yOffset)
            toast.show()
            currentToast = toast

            // 自动 dismiss 时间
            dismissRunnable = Runnable { currentToast?.cancel() }
            // Cancels the toast after 1300 ms, which shortens the LENGTH_SHORT display.
            handler.postDelayed(dismissRunnable!!, 1300)
        }
    }
}
