/*
 * Stand-in for the UVC camera library's USBMonitor (a USB device library that no registry here
 * serves), with only the members that UvcController calls. It is built on Android's UsbManager:
 * the attached devices, their permission state and the attach/detach broadcasts come from there.
 */
package com.serenegiant.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class USBMonitor(context: Context, private val listener: OnDeviceConnectListener) {

    interface OnDeviceConnectListener {
        fun onAttach(device: UsbDevice)
        fun onDettach(device: UsbDevice)
        fun onConnect(device: UsbDevice, ctrlBlock: UsbControlBlock, createNew: Boolean)
        fun onDisconnect(device: UsbDevice, ctrlBlock: UsbControlBlock)
        fun onCancel(device: UsbDevice)
    }

    /** An opened device; UVCCamera.open takes it. */
    class UsbControlBlock internal constructor(
        internal val monitor: USBMonitor,
        val device: UsbDevice,
        private val connection: UsbDeviceConnection?
    ) {
        @Volatile
        internal var closed = false
            private set

        fun close() {
            if (closed) return
            closed = true
            runCatching { connection?.close() }
            monitor.blocks.remove(device.deviceName)
        }
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION"
    }

    private val context = context.applicationContext
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val handler = Handler(Looper.getMainLooper())
    internal val blocks = java.util.concurrent.ConcurrentHashMap<String, UsbControlBlock>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> listener.onAttach(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    blocks[device.deviceName]?.let { block ->
                        listener.onDisconnect(device, block)
                        block.close()
                    }
                    listener.onDettach(device)
                }
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect(device)
                    else listener.onCancel(device)
            }
        }
    }

    /** Listens for attach, detach and permission results; devices already attached are reported. */
    fun register() {
        if (registered) return
        registered = true
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(receiver, filter)
        val attached = deviceList
        // Devices already attached are reported only once here, from the main looper; the library
        // instead keeps polling the device list on its own handler and reports attached devices
        // again on each pass.
        handler.post { attached.forEach { listener.onAttach(it) } }
    }

    fun unregister() {
        if (!registered) return
        registered = false
        context.unregisterReceiver(receiver)
    }

    fun destroy() {
        runCatching { unregister() }
        blocks.values.toList().forEach { it.close() }
    }

    val deviceList: List<UsbDevice>
        get() = usbManager.deviceList.values.sortedBy { it.deviceName }

    fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    /** Opens the device at once when permitted; otherwise asks the system, whose answer comes back as a broadcast. */
    fun requestPermission(device: UsbDevice) {
        if (hasPermission(device)) {
            handler.post { connect(device) }
            return
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags)
        runCatching { usbManager.requestPermission(device, pi) }
    }

    fun openDevice(device: UsbDevice): UsbControlBlock {
        if (!hasPermission(device)) throw SecurityException("no permission for ${device.deviceName}")
        blocks[device.deviceName]?.close()
        // A block already open for the same device is closed and replaced by a new one here, while
        // the library keeps and hands back the block it already holds.
        return UsbControlBlock(this, device, usbManager.openDevice(device)).also { blocks[device.deviceName] = it }
    }

    private fun connect(device: UsbDevice) {
        if (!hasPermission(device) || !isAttached(device)) return
        // createNew is false whenever a block was already open, though openDevice has just
        // replaced that block with a new one; in the library, false means the existing block is
        // the one passed to onConnect.
        val createNew = blocks[device.deviceName] == null
        listener.onConnect(device, openDevice(device), createNew)
    }

    internal fun isAttached(device: UsbDevice): Boolean = device.deviceName in usbManager.deviceList
}
