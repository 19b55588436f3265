/*
 * Stand-in for the UVC camera library's UVCCamera (a USB camera device and its native driver, which
 * no registry here serves), with only the members that UvcController calls. The stand-in camera
 * offers the frame sizes of [deviceSizes] for its device (else [DEFAULT_SIZES]) and refuses any
 * other size or format, as a real device does; it renders no frames.
 */
package com.serenegiant.usb

import android.view.Surface

class UVCCamera {

    companion object {
        const val FRAME_FORMAT_YUYV = 0
        const val FRAME_FORMAT_MJPEG = 1

        val DEFAULT_SIZES = listOf(1920 to 1080, 1280 to 720, 640 to 360).flatMap { (w, h) ->
            listOf(Size(FRAME_FORMAT_MJPEG, w, h), Size(FRAME_FORMAT_YUYV, w, h))
        }

        /** Frame sizes that the stand-in camera behind a device name offers. */
        val deviceSizes = java.util.concurrent.ConcurrentHashMap<String, List<Size>>()
    }

    private var block: USBMonitor.UsbControlBlock? = null
    private var size: Size? = null
    private var display: Surface? = null

    fun open(ctrlBlock: USBMonitor.UsbControlBlock) {
        if (ctrlBlock.closed || !ctrlBlock.monitor.isAttached(ctrlBlock.device)) {
            throw IllegalStateException("device ${ctrlBlock.device.deviceName} is not open")
        }
        block = ctrlBlock
    }

    val supportedSizeList: List<Size>
        get() {
            val device = checkNotNull(block) { "camera is not open" }.device
            return deviceSizes[device.deviceName] ?: DEFAULT_SIZES
        }

    fun setPreviewSize(width: Int, height: Int, minFps: Int, maxFps: Int, format: Int, bandwidth: Float) {
        require(minFps in 1..maxFps && bandwidth > 0f) { "invalid frame rate or bandwidth" }
        size = supportedSizeList.firstOrNull { it.width == width && it.height == height && it.type == format }
            ?: throw IllegalArgumentException("unsupported preview size ${width}x$height format $format")
    }

    fun setPreviewDisplay(surface: Surface?) {
        display = surface
    }

    fun startPreview() {
        // This stub throws when the camera is not open or has no size or display, while the
        // library's startPreview does nothing when no camera is open.
        checkNotNull(block) { "camera is not open" }
        checkNotNull(size) { "no preview size" }
        checkNotNull(display) { "no preview display" }
    }

    /** The stand-in renders nothing, so there is nothing to stop. */
    fun stopPreview() = Unit

    fun destroy() {
        display = null
        block = null
    }
}
