package cn.norbevia.mxjcamera.fragment

private fun ProfileFragment.reportInfoLoadError(hint: String) {
        // Forwards the hint unchanged to showInfoLoadError.
        showInfoLoadError(hint)
}
