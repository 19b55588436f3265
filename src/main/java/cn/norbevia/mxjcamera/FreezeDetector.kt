package cn.norbevia.mxjcamera

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.TextureView

/**
 * 定格抓拍 / 卡死检测: 预览画面停在同一幅画面 (如设备定格) 达 [FREEZE_MS] 时抓拍一次,
 * 画面再次变化后重新布防.
 *
 * 由 onSurfaceTextureUpdated 调 [onFrame] 投喂; 每 [SAMPLE_MS] 取一张 TextureView 小图, 与上一张比较.
 * [enabled] 且已 [start] 且未 [suppressed] 时才检测.
 */
class FreezeDetector(
    private val onCapture: () -> Unit,
    private val onStatus: (String) -> Unit,
) {
    companion object {
        private const val SAMPLE_MS = 200L
        private const val FREEZE_MS = 1500L
        private const val SAMPLE_W = 32
        private const val SAMPLE_H = 18
        // 每通道平均差低于此值视为同一画面
        private const val SAME_DIFF = 2.0
    }

    @Volatile
    var enabled: Boolean = false

    // 镜头重开期间为 true, 期间不检测也不抓拍
    @Volatile
    var suppressed: Boolean = false
        set(value) {
            field = value
            if (value) resetSamples()
        }

    private var view: TextureView? = null
    private var lastSample: IntArray? = null
    private var lastSampleTime = 0L
    private var stillSince = 0L
    // 本次定格已抓拍, 画面变化前不再抓拍
    private var fired = false

    fun start(view: TextureView) {
        this.view = view
        resetSamples()
        onStatus("定格抓拍：检测中")
    }

    fun stop() {
        view = null
        resetSamples()
    }

    fun onFrame() {
        val tv = view ?: return
        if (!enabled || suppressed) return
        val now = SystemClock.elapsedRealtime()
        if (lastSample != null && now - lastSampleTime < SAMPLE_MS) return
        val sample = sample(tv) ?: return
        lastSampleTime = now
        val prev = lastSample
        lastSample = sample
        if (prev == null || !isSame(prev, sample)) {
            if (fired) onStatus("定格抓拍：画面已变化，重新检测")
            stillSince = now
            fired = false
            return
        }
        if (!fired && now - stillSince >= FREEZE_MS) {
            fired = true
            onStatus("定格抓拍：画面定格，已抓拍")
            onCapture()
        }
    }

    private fun resetSamples() {
        lastSample = null
        stillSince = 0L
        fired = false
    }

    private fun sample(tv: TextureView): IntArray? {
        val bmp: Bitmap = runCatching { tv.getBitmap(SAMPLE_W, SAMPLE_H) }.getOrNull() ?: return null
        val px = IntArray(SAMPLE_W * SAMPLE_H)
        bmp.getPixels(px, 0, SAMPLE_W, 0, 0, SAMPLE_W, SAMPLE_H)
        bmp.recycle()
        return px
    }

    private fun isSame(a: IntArray, b: IntArray): Boolean {
        var sum = 0L
        for (i in a.indices) {
            val x = a[i]; val y = b[i]
            sum += kotlin.math.abs((x shr 16 and 0xFF) - (y shr 16 and 0xFF)) +
                kotlin.math.abs((x shr 8 and 0xFF) - (y shr 8 and 0xFF)) +
                kotlin.math.abs((x and 0xFF) - (y and 0xFF))
        }
        return sum.toDouble() / (a.size * 3) < SAME_DIFF
    }
}
