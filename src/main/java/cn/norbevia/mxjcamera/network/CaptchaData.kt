/*
 * Holds a captcha's id with its SVG markup, carried inside CaptchaResponse.
 */
package cn.norbevia.mxjcamera.network

data class CaptchaData(
    val captchaId: String,
    val captchaSvg: String
)
