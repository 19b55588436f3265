/*
 * Sizes a TextureView to a preview aspect ratio. In landscape with cropFillEnabled, it stretches
 * the frame vertically so it fills the width and is cropped top and bottom. setAspectRatio drives
 * both measuring and the transform, and onLayout recomputes the transform on each layout.
 * colorMatrix applies a color filter through the paint of the view's software layer.
 */
package cn.norbevia.mxjcamera

import android.content.Context
import android.content.res.Configuration
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * 自定义 TextureView：给定宽高比，测量时按目标比例取尽量大的尺寸。
 *
 * [cropFillEnabled] = true 时（横屏）：
 *   - 测量按 16:9 的容器比例取尺寸；
 *   - [updateTransform] 用 [setTransform] 把画面垂直放大并居中，
 *     使画面推满宽度、上下裁剪。
 *   - 其它情况使用单位矩阵。
 */
class AspectTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextureView(context, attrs, defStyleAttr) {

    /**
     * Width over height. 0 means unset, which falls back to the default TextureView measure and an
     * identity transform.
     */
    private var ratio: Float = 0f

    private var previewSrcW: Int = 0
    private var previewSrcH: Int = 0

    private val paint = Paint()
    var colorMatrix: ColorMatrix? = null
        set(m) {
            field = m
            paint.colorFilter = m?.let { ColorMatrixColorFilter(it) }
            // The filter acts only through the layer paint, so the layer is set again with the
            // updated paint. A null matrix clears the filter.
            setLayerType(LAYER_TYPE_SOFTWARE, paint)
            invalidate()
        }

    /**
     * Changing this flag neither remeasures nor updates the transform; it takes effect on the next
     * measure and layout.
     */
    @Volatile
    var cropFillEnabled: Boolean = false

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, paint)
        isOpaque = false
    }

    fun setAspectRatio(w: Int, h: Int) {
        val r = if (w <= 0 || h <= 0) 0f else w.toFloat() / h
        if (r == ratio) return
        ratio = r
        requestLayout()
        updateTransform()
    }

    private fun isLandscape(): Boolean = width > height && width > 0 && height > 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mw = View.MeasureSpec.getSize(widthMeasureSpec)
        val mh = View.MeasureSpec.getSize(heightMeasureSpec)
        if (ratio <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // cropFillEnabled && landscape → 16:9 容器；其它情况用 ratio。
        val container = if (cropFillEnabled && mw > mh) 16f / 9f else ratio
        val w: Int
        val h: Int
        // Example: a 1920x1080 spec with ratio 4:3 measures 1440x1080 normally, but 1920x1080 when
        // cropFillEnabled picks the 16:9 container.
        if (mw.toFloat() / mh > container) {
            h = mh
            w = (h * container).toInt()
        } else {
            w = mw
            h = (w / container).toInt()
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        updateTransform()
    }

    /**
     * 容器比 ratio 更宽时，宽度不变（sx = 1），
     * 垂直放大 sy = container / ratio，再上移使画面上下居中裁剪。
     */
    private fun updateTransform() {
        if (!cropFillEnabled || !isLandscape() || ratio <= 0f) {
            setTransform(Matrix())
            return
        }
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return
        val physical = ratio
        val container = vw / vh
        if (physical >= container) {
            // 物理 ≥ 容器时无需裁切
            setTransform(Matrix())
            return
        }
        //   sx=1, sy = container / physical
        //   dy = (H_view - sy*H_view)/2
        val sy = container / physical
        // Example: a 1920x1080 view with ratio 4:3 has container 1.778, so sy = 1.333 and dy =
        // (1080 - 1440) / 2 = -180. This shifts the 1440-high frame up and crops 180 px at top and
        // bottom.
        val dy = (vh - sy * vh) / 2f
        val m = Matrix()
        m.postScale(1f, sy)
        m.postTranslate(0f, dy)
        setTransform(m)
    }

    /** 记录源图尺寸（当前不参与变换计算）。 */
    fun setSourceSize(w: Int, h: Int) {
        previewSrcW = w
        previewSrcH = h
        updateTransform()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestLayout()
    }
}
