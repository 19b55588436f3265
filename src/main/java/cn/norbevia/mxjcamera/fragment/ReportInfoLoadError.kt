/*
 * Shows the given hint through showInfoLoadError, adding no behavior of its own.
 */
package cn.norbevia.mxjcamera.fragment

internal fun ProfileFragment.reportInfoLoadError(hint: String) {
        showInfoLoadError(hint)
}
