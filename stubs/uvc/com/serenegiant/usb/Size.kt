/*
 * Stand-in for the UVC camera library's Size (part of the USB device stand-in in this folder): one
 * frame size a camera offers, in one frame format (type).
 */
package com.serenegiant.usb

data class Size(val type: Int, val width: Int, val height: Int)
