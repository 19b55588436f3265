/*
 * Builds four fixed preview color matrices, each a saturation change followed by red, green and
 * blue channel gains, with alpha passed through unchanged. "off" uses all ones and so is the
 * identity.
 */
package cn.norbevia.mxjcamera

import android.graphics.ColorMatrix

/**
 * 预览调色：4 组固定 ColorMatrix（饱和度 + 通道增益）。
 * - off 原图
 * - B 降红
 * - C 去红
 * - D 偏冷
 */
object ColorTune {

    data class Preset(val key: String, val label: String, val matrix: ColorMatrix)

    val presets: List<Preset> = listOf(
        Preset("off", "原图", tune(1.0f, 1.0f, 1.0f, 1.0f)),
        Preset("B", "B 降红", tune(0.88f, 0.93f, 1.01f, 1.03f)),
        Preset("C", "C 去红", tune(0.85f, 0.90f, 1.02f, 1.04f)),
        Preset("D", "D 偏冷", tune(0.80f, 0.90f, 0.98f, 1.08f)),
    )

    /** 饱和度矩阵。 */
    private fun saturationMatrix(s: Float): ColorMatrix {
        val m = ColorMatrix()
        m.setSaturation(s)
        return m
    }

    /** 通道增益矩阵。 */
    private fun gainMatrix(r: Float, g: Float, b: Float): ColorMatrix {
        return ColorMatrix(floatArrayOf(
            r, 0f, 0f, 0f, 0f,
            0f, g, 0f, 0f, 0f,
            0f, 0f, b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    /** 组合饱和度 + 通道增益（先饱和度，后通道） */
    private fun tune(s: Float, r: Float, g: Float, b: Float): ColorMatrix {
        val result = ColorMatrix()
        result.set(saturationMatrix(s))
        // postConcat applies the gain after the saturation matrix: preset B first sets saturation
        // to 0.88 and then scales red by 0.93.
        result.postConcat(gainMatrix(r, g, b))
        return result
    }
}
