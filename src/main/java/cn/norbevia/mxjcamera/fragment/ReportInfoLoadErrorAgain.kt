/*
 * Same as reportInfoLoadError: passes the hint straight to showInfoLoadError unchanged.
 */
package cn.norbevia.mxjcamera.fragment

internal fun ProfileFragment.reportInfoLoadErrorAgain(hint: String) {
        showInfoLoadError(hint)
}
