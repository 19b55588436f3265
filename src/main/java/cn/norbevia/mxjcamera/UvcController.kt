/*
 * Drives an external UVC camera through USBMonitor and UVCCamera. attach registers a monitor whose
 * listener requests permission when a device appears and calls openCameraForDevice on connect;
 * that method retries the open, negotiates a size and format from buildCandidates, and starts
 * preview on the TextureView's SurfaceTexture, or leaves it to onSurfaceTextureAvailable if no
 * texture exists yet. The camera, Surface, control block, label, status and preview size are
 * written during opening and cleared together by releaseCamera. captureFrame reads the view's
 * pixels, can crop them to 16:9 and applies the view's color matrix; FreezeDetector and
 * SoundTrigger call it and hand results to onAutoCaptured.
 */
package cn.norbevia.mxjcamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView

import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 本类管理**外接 USB (UVC) 摄像头**: 枚举/授权/打开设备, 协商分辨率并预览到 TextureView, 以及抓取当前帧.
 */
class UvcController(
    private val onStatus: (String) -> Unit,
    private val onFrame: () -> Unit = {},        // 每当 USB SurfaceTexture 有新帧时回调
    private val onPreviewReady: ((width: Int, height: Int) -> Unit)? = null,
    // 定格/声控触发时回调这里的截图
    private val onAutoCaptured: ((Bitmap) -> Unit)? = null,
    // FreezeDetector / SoundTrigger 的状态文字透传给调用方
    private val onAutoStatus: ((String) -> Unit)? = null,
) {

    companion object {
        private const val TAG = "MxjCamera.Uvc"

        // UVC 帧格式
        private const val MJPEG = 1
        /**
         * Both format codes are passed as the format argument of setPreviewSize; any code other
         * than MJPEG is labelled YUYV in the status line.
         */
        private const val YUYV = 0

        // 协商时依次尝试的带宽系数.
        private val BANDWIDTHS = floatArrayOf(1.0f, 0.7f, 0.5f)
        private const val MIN_FPS = 1
        // 协商帧率上限; MIN_FPS 作 setPreviewSize 的下界.
        private const val MAX_FPS = 30
        // 普通模式的首选分辨率.
        private val PREFERRED_SIZES = listOf(1920 to 1080, 1280 to 720, 960 to 540, 640 to 360)
        // 超清模式的首选分辨率, 由高到低.
        private val PREFERRED_SIZES_ULTRA = listOf(2592 to 1944, 2048 to 1536, 1920 to 1080, 1280 to 720)
    }

    // Only the SoundTrigger callback uses this, posting captureFrame so the frame grab runs on the
    // main looper instead of on whichever thread invoked the callback.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Created in attach and nulled in release; while null, setUltraClear, reconnect and resume
    // return without touching devices.
    private var monitor: USBMonitor? = null
    // Assigned only after a size has been negotiated, so onSurfaceTextureAvailable never starts
    // preview on an unconfigured camera.
    private var camera: UVCCamera? = null
    // A non-null value means preview is already bound to a Surface; onSurfaceTextureAvailable
    // checks it to avoid binding a second one.
    private var previewSurface: Surface? = null
    // Null before attach and after release; resume uses that null to decide whether to attach
    // again.
    private var textureView: TextureView? = null

    // 已协商的预览实际像素 (openCameraForDevice 协商成功后写入, releaseCamera 清零).
    @Volatile
    var previewWidth: Int = 0
        private set

    // Zero (with width) means no negotiated size: getCaptureDeviceInfo returns null, captureFrame
    // reads at the view's default size and buffer resizing is skipped.
    @Volatile
    var previewHeight: Int = 0
        private set

    // 当前已打开的 USB 设备 controlBlock, releaseCamera 时关闭.
    private var currentCtrlBlock: USBMonitor.UsbControlBlock? = null

    // 当前连接的 USB 设备展示名 (productName 优先, 否则 manufacturer, 否则 deviceName),
    //   由 openCameraForDevice 写入, 供 getCaptureDeviceInfo 使用.
    @Volatile
    private var currentDeviceLabel: String? = null

    // Set only after startPreview succeeds on either path, and cleared by releaseCamera and
    // release.
    @Volatile
    var isPreviewing: Boolean = false
        private set

    // 当前镜头的 "预览中" 状态行, 协商成功后写入; 预览等 SurfaceTexture 时由 onSurfaceTextureAvailable 发出.
    @Volatile
    private var previewStatus: String? = null

    // 防止 reconnect 重入
    @Volatile
    private var reconnecting: Boolean = false

    // 卡死检测 / 声控拍照. 通过 setAutoCaptureEnabled / setSoundCaptureEnabled 开关.
    // 触发后抓帧, 截图/状态透传给 onAutoCaptured / onAutoStatus.
    private val freezeDetector = FreezeDetector(
        {
            // Runs on whatever thread FreezeDetector invokes it from; a failed grab is reported as
            // status text instead of a bitmap.
            val bitmap = captureFrame()
            if (bitmap != null) onAutoCaptured?.invoke(bitmap) else onAutoStatus?.invoke("定格抓拍：取帧失败")
        },
        { onAutoStatus?.invoke(it) },
    )
    // Unlike the freeze callback, the grab is posted to mainHandler, so it runs later on the main
    // looper.
    private val soundTrigger = SoundTrigger(
        {
            mainHandler.post {
                val bitmap = captureFrame()
                if (bitmap != null) onAutoCaptured?.invoke(bitmap) else onAutoStatus?.invoke("声控拍照：取帧失败")
            }
        },
        { onAutoStatus?.invoke(it) },
    )
    // SoundTrigger 使用的 applicationContext, 由 attach 写入.
    private var appContext: Context? = null

    // 外接摄像头"超清拍照"开关. 开启时 buildCandidates 使用 PREFERRED_SIZES_ULTRA,
    // captureFrame 把抓到的帧按 16:9 居中裁切.
    @Volatile
    var ultraClearMode: Boolean = false

    /** 切换超清模式. 无 monitor 时只记状态; 否则在后台对已授权的设备按新分辨率表重新打开镜头. */
    fun setUltraClear(on: Boolean) {
        // Setting the current value again returns early, so it never triggers a reopen.
        if (ultraClearMode == on) return
        ultraClearMode = on
        // Without a monitor only the flag changes; the next openCameraForDevice picks it up
        // through buildCandidates.
        val m = monitor ?: return
        // Runs on the IO dispatcher because opening can sleep up to five times 400 ms while
        // retrying.
        CoroutineScope(Dispatchers.IO).launch {
            val list = runCatching { m.deviceList }.getOrDefault(emptyList())
            // Only the first listed device is considered, and only if it already has permission;
            // otherwise nothing reopens until the next onConnect.
            if (list.isNotEmpty() && m.hasPermission(list[0])) {
                // An openDevice failure is dropped here; failures inside openCameraForDevice are
                // reported through onStatus.
                runCatching {
                    val ctrl = m.openDevice(list[0])
                    // 已授权时 onConnect 不会再回调, 直接按新分辨率重新打开镜头
                    openCameraForDevice(list[0], ctrl)
                }
            }
        }
    }

    /** 把当前 TextureView 的 SurfaceTexture buffer 尺寸设为已协商的预览尺寸. */
    fun updateSurfaceBufferSize() {
        // Does nothing before attach or while the view has no texture yet.
        val st = textureView?.surfaceTexture ?: return
        val w = previewWidth; val h = previewHeight
        // Skipped while the size is zero, for example right after releaseCamera.
        if (w > 0 && h > 0) st.setDefaultBufferSize(w, h)
    }
    // FreezeDetector 开关 (onSurfaceTextureUpdated 投喂它).
    fun setAutoCaptureEnabled(on: Boolean) {
        // The flag is stored even when no view is attached, but start needs the view, so enabling
        // before attach does not start detection.
        freezeDetector.enabled = on
        if (on) textureView?.let { freezeDetector.start(it) } else freezeDetector.stop()
    }
    // SoundTrigger 开关.
    fun setSoundCaptureEnabled(on: Boolean) {
        // appContext stays null until attach has run.
        if (on) soundTrigger.start(appContext) else soundTrigger.stop()
    }

    private val deviceListener = object : USBMonitor.OnDeviceConnectListener {
        // Each attached device is shown by identity and then asked for permission; once connected,
        // onConnect opens it.
        override fun onAttach(device: UsbDevice) {
            // attach 即显示 VID/PID 等设备身份
            val info = toIdentityString(device)
            onStatus("识别到设备\n$info")
            monitor?.requestPermission(device)
        }

        // createNew is ignored: openCameraForDevice always releases the previous camera first and
        // opens from scratch.
        override fun onConnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock, createNew: Boolean) {
            openCameraForDevice(device, ctrlBlock)
        }

        override fun onDisconnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
            releaseCamera()
            onStatus("设备已断开")
        }

        override fun onDettach(device: UsbDevice) {
            // 释放相机, 并重新注册监听器以重新枚举设备 (只做一次, 不递归重连).
            releaseCamera()
            isPreviewing = false
            onStatus("设备已拔出\n等待 UVC 设备…")
            // Each step is guarded separately, so register is still attempted even if unregister
            // throws.
            val m = monitor ?: return
            runCatching { m.unregister() }
            runCatching { m.register() }
        }

        override fun onCancel(device: UsbDevice) {
            onStatus("用户取消 USB 授权")
        }
    }

    /**
     * 完整重连: 释放全部资源和旧 SurfaceTexture, 稍等后重新 attach;
     * 若首个设备已授权则直接打开 (已授权时 onConnect 不会再回调).
     */
    @Throws(InterruptedException::class)
    fun reconnect(view: TextureView, context: Context) {
        // A second call while one is in progress returns at once; the finally block clears the
        // flag even if the sleep is interrupted.
        if (reconnecting) return
        reconnecting = true
        try {
            // release drops the monitor and textureView, so the attach below rebuilds both.
            release()
            // setSurfaceTexture releases the old texture and gives the view a new one: a visible
            // TextureView would keep a released texture and never report a new one available.
            runCatching { if (view.surfaceTexture != null) view.setSurfaceTexture(SurfaceTexture(false)) }
            // Blocks the calling thread for 300 ms; an InterruptedException propagates to the
            // caller, as @Throws declares.
            Thread.sleep(300)
            attach(view, context)
            val m = monitor ?: return
            val list = runCatching { m.deviceList }.getOrDefault(emptyList())
            // Uses the same first-device-with-permission rule as setUltraClear, but opens
            // synchronously on the caller's thread.
            if (list.isNotEmpty() && m.hasPermission(list[0])) {
                runCatching {
                    val ctrl = m.openDevice(list[0])
                    openCameraForDevice(list[0], ctrl)
                }
            }
        } finally {
            reconnecting = false
        }
    }

    fun attach(view: TextureView, context: Context) {
        appContext = context.applicationContext  // 供 SoundTrigger 使用
        textureView = view
        // Replaces any listener previously set on this view.
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // With no negotiated camera nothing happens here; openCameraForDevice will find
                // this texture itself when it gets that far.
                val cam = camera ?: return
                // openCameraForDevice may already have bound a Surface to this texture, so a
                // second one is not created.
                if (previewSurface != null) return
                // 把 SurfaceTexture buffer 设为协商的预览尺寸.
                if (previewWidth > 0 && previewHeight > 0) st.setDefaultBufferSize(previewWidth, previewHeight)
                val s = Surface(st)
                previewSurface = s
                cam.setPreviewDisplay(s)
                cam.startPreview()
                isPreviewing = true
                freezeDetector.suppressed = false  // 相机就绪, 开检测
                // Emits the status stored during negotiation, replacing the earlier waiting
                // message.
                previewStatus?.let(onStatus)
            }

            // Only the Surface is released, and the camera stays open; returning true lets the
            // view release the texture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                releasePreviewSurface()
                return true
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit

            // Called for every new frame: the caller's callback runs first, then the detector is
            // fed.
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                onFrame()  // USB SurfaceTexture 有新帧即回调
                freezeDetector.onFrame()  // 喂 FreezeDetector
            }
        }

        // A fresh monitor is built on each attach, using the application context.
        val m = USBMonitor(context.applicationContext, deviceListener)
        m.register()
        monitor = m
        onStatus("等待 UVC 设备…\n插入 USB 摄像头")
    }

    /**
     * 返回当前已开镜头的展示名与分辨率, 镜头类型固定 "external".
     * 镜头未开或尚未协商出预览尺寸时返回 null.
     */
    fun getCaptureDeviceInfo(): CaptureDeviceInfo? {
        // Needs both the label and a positive size; if the open succeeded but negotiation failed,
        // the label is set but the size is still 0, so the result is null.
        val label = currentDeviceLabel ?: return null
        val w = previewWidth; val h = previewHeight
        if (w <= 0 || h <= 0) return null
        return CaptureDeviceInfo(label, "external", "${w}x${h}")
    }

    /**
     * 抓拍当前 USB 预览的一帧. 取不到 TextureView 或位图时返回 null.
     */
    fun captureFrame(): Bitmap? {
        // Null before attach and after release.
        val tv = textureView ?: return null
        // 优先按协商的预览实际像素 (previewWidth x previewHeight) 读帧;
        // 失败或取不到时退回 TextureView.getBitmap() 的默认尺寸.
        val pw = previewWidth; val ph = previewHeight
        // Tries the negotiated size first; if that throws or yields null, it falls back to the
        // default-size getBitmap, and returns null only if that also yields null.
        val frame = runCatching {
            if (pw > 0 && ph > 0) tv.getBitmap(pw, ph) else tv.getBitmap()
        }.getOrNull() ?: tv.getBitmap() ?: return null
        // 超清模式下按 16:9 居中裁切: 比 16:9 宽则裁宽, 比 16:9 高则裁高.
        val cropped = if (ultraClearMode) {
            // Example: a 2592x1944 frame has aspect 1.333, below the band, so th = 1458 and the
            // crop starts at y = 243 to give 2592x1458; a 2560x1080 frame (2.370) gets tw = 1920
            // at x = 320; 1920x1080 is kept as is.
            val sw = frame.width; val sh = frame.height
            if (sw <= 0 || sh <= 0) frame else {
                val aspect = sw.toFloat() / sh
                // These are 16/9 plus and minus 0.02, the same band is169 uses.
                val maxAspect169 = 1.7977778f // 16:9 上容差
                val minAspect169 = 1.7577778f // 16:9 下容差
                if (aspect > maxAspect169) {
                    val tw = (sh * 16f / 9f).toInt()
                    Bitmap.createBitmap(frame, (sw - tw) / 2, 0, tw, sh)
                } else if (aspect < minAspect169) {
                    val th = (sw * 9f / 16f).toInt()
                    Bitmap.createBitmap(frame, 0, (sh - th) / 2, sw, th)
                } else frame
            }
        } else frame
        // 应用与预览同一 ColorMatrix, 使拍照输出色调与实时预览一致.
        val cm = (tv as? AspectTextureView)?.colorMatrix ?: return cropped
        // The filter is drawn into a new ARGB_8888 bitmap of the cropped size, with the source at
        // the origin.
        val out = Bitmap.createBitmap(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(out)
        val p = android.graphics.Paint()
        p.colorFilter = android.graphics.ColorMatrixColorFilter(cm)
        c.drawBitmap(cropped, 0f, 0f, p)
        return out
    }

    // The triggers are stopped before the camera is released, and the camera before the monitor is
    // torn down.
    fun release() {
        soundTrigger.stop()
        freezeDetector.stop()
        releaseCamera()
        // Guarded one by one, so destroy still runs if unregister throws.
        runCatching { monitor?.unregister() }
        runCatching { monitor?.destroy() }
        monitor = null
        textureView = null
        isPreviewing = false
    }

    /**
     * 切到后台时释放外接摄像头; USBMonitor 保持注册, 回前台 [resume] 再恢复.
     */
    fun pause() {
        // Keeps the monitor and textureView, so resume skips attach and only asks for the device
        // again.
        releaseCamera()
        onStatus("已暂停\n切回前台将自动恢复")
    }

    /**
     * 回前台恢复: 未 attach 时先 attach; 首个设备已授权则再次 requestPermission 以重新打开.
     */
    fun resume(view: TextureView, context: Context) {
        // Attaches only when release has cleared textureView or attach never ran.
        if (textureView == null) attach(view, context)
        val m = monitor ?: return
        val list = runCatching { m.deviceList }.getOrDefault(emptyList())
        // Reopening relies on requestPermission for the already permitted first device reaching
        // openCameraForDevice through the listener.
        if (list.isNotEmpty() && m.hasPermission(list[0])) {
            runCatching { m.requestPermission(list[0]) }
        }
    }

    private fun releaseCamera() {
        // The field is cleared before teardown, so it is already null while the steps below run.
        val cam = camera
        camera = null
        if (cam != null) {
            // 每个释放步骤各自 runCatching 兜底 (未预览态调用也不抛)
            runCatching { cam.setPreviewDisplay(null as Surface?) }
            runCatching { cam.stopPreview() }
            runCatching { cam.destroy() }
        }
        // 关闭 controlBlock 并清空当前设备标签
        runCatching { currentCtrlBlock?.close() }
        currentCtrlBlock = null
        currentDeviceLabel = null
        previewStatus = null
        // The Surface is released after the camera has stopped drawing into it.
        releasePreviewSurface()
        isPreviewing = false
        // Zeroing the size makes getCaptureDeviceInfo return null and captureFrame read at the
        // default size.
        previewWidth = 0
        previewHeight = 0
    }

    private fun releasePreviewSurface() {
        runCatching { previewSurface?.release() }
        previewSurface = null
    }

    private fun openCameraForDevice(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
        // Must run before the new control block is stored; otherwise releaseCamera would close the
        // block just passed in.
        releaseCamera()
        // Every exit clears this again: open failure, negotiation failure, exception, or
        // successful preview. The path that waits for a texture leaves it set until
        // onSurfaceTextureAvailable clears it.
        freezeDetector.suppressed = true  // 镜头重开期间抑制检测/抓拍
        currentCtrlBlock = ctrlBlock
        // 展示名优先级: productName > manufacturerName > deviceName (空或空白则跳到下一项).
        currentDeviceLabel = safe { device.productName }
            ?: safe { device.manufacturerName }
            ?: device.deviceName
        onStatus("USB 已授权，打开相机…\n${toIdentityString(device)}")
        // UVCCamera.open 失败后短延迟重试 (最多 5 次, 每次间隔 400ms), 每次失败都打日志.
        val cam = run {
            var last: Throwable? = null
            var ok: UVCCamera? = null
            for (attempt in 1..5) {
                var c: UVCCamera? = null
                try {
                    c = UVCCamera()
                    c.open(ctrlBlock)
                    ok = c; break
                } catch (e: Throwable) {
                    // Destroys the partly built instance before the next attempt.
                    runCatching { c?.destroy() }
                    last = e
                    Log.w(TAG, "open camera failed (attempt $attempt): ${e.message}")
                    runCatching { Thread.sleep(400) }
                }
            }
            // This return leaves the whole function, not only run, because run is inline; the
            // control block stays stored until the next releaseCamera.
            if (ok == null) {
                Log.w(TAG, "open camera failed after retries", last)
                onStatus("打开相机失败：${last?.message ?: last?.javaClass?.simpleName}")
                freezeDetector.suppressed = false  // open 失败放行检测 (releaseCamera 不重置 suppressed, 须此处解)
                return
            }
            ok
        }

        try {
            var picked: Triple<Int, Int, Int>? = null
            var lastErr: Throwable? = null
            // Candidates are tried in list order, each at bandwidths 1.0, 0.7 and 0.5; for
            // example, a normal-mode device listing only 1280x720 tries MJPEG at all three, then
            // YUYV. The first call that does not throw wins.
            outer@ for ((w, h, fmt) in buildCandidates(cam)) {
                for (bw in BANDWIDTHS) {
                    try {
                        cam.setPreviewSize(w, h, MIN_FPS, MAX_FPS, fmt, bw)
                        picked = Triple(w, h, fmt)
                        break@outer
                    } catch (e: Throwable) {
                        lastErr = e
                    }
                }
            }

            // Destroys the camera directly, because the camera field was never assigned.
            val p = picked ?: run {
                cam.destroy()
                onStatus("分辨率/格式协商失败：${lastErr?.message ?: "unknown"}")
                freezeDetector.suppressed = false  // 协商失败放行检测, 防 flag 残留
                return
            }

            val (w, h, fmt) = p
            // The size is stored before the texture check, so onSurfaceTextureAvailable can size
            // the buffer later.
            previewWidth = w
            previewHeight = h
            val fmtName = if (fmt == MJPEG) "MJPEG" else "YUYV"
            // 预览成功状态行也带设备身份
            val status = "预览中 ${w}x${h} ${fmtName}\n${toIdentityString(device)}"
            previewStatus = status
            // The camera is stored only now, after negotiation has succeeded.
            camera = cam
            // 通知调用方协商出的预览尺寸.
            onPreviewReady?.invoke(w, h)

            val st = textureView?.surfaceTexture
            // No texture yet: returns with detection still suppressed, and
            // onSurfaceTextureAvailable starts preview later.
            if (st == null) {
                onStatus("等待 SurfaceTexture…")
                return
            }
            // The buffer is sized to the negotiated resolution before it is wrapped in a Surface.
            st.setDefaultBufferSize(w, h)
            val surface = Surface(st)
            previewSurface = surface
            cam.setPreviewDisplay(surface)
            cam.startPreview()
            isPreviewing = true
            freezeDetector.suppressed = false  // 预览起来放行检测+抓拍
            onStatus(status)
        } catch (e: Throwable) {
            Log.w(TAG, "open camera failed", e)
            // The camera may already be stored with its preview size; releaseCamera clears both.
            releaseCamera()
            // Covers the case where the failure came before the camera was stored, which
            // releaseCamera would not reach; the guard absorbs a second destroy.
            runCatching { cam.destroy() }
            onStatus("打开相机失败：${e.message ?: e.javaClass.simpleName}")
            freezeDetector.suppressed = false  // 兜底异常放行检测, 防 flag 残留
        }
    }

    /**
     * 组装 UVC 分辨率协商候选表 (宽, 高, 格式), 每个分辨率先 MJPEG 后 YUYV.
     * 普通模式用 [PREFERRED_SIZES], 超清模式用 [PREFERRED_SIZES_ULTRA].
     */
    private fun buildCandidates(cam: UVCCamera): List<Triple<Int, Int, Int>> {
        // An unreadable list is treated as empty, which counts as "device reported nothing".
        val supported = runCatching { cam.supportedSizeList }.getOrDefault(emptyList())
        // 把设备报告的全部分辨率打到 logcat (格式 WxH@type), 便于诊断.
        Log.i(TAG, "supportedSizeList = " + supported.joinToString { s ->
            "${s.width}x${s.height}@type=${s.type}"
        })
        // Only width and height pairs are matched; the reported type is ignored.
        val supportedSet = supported.map { it.width to it.height }.toSet()
        val preferred = if (ultraClearMode) PREFERRED_SIZES_ULTRA else PREFERRED_SIZES
        val out = mutableListOf<Triple<Int, Int, Int>>()
        for ((w, h) in preferred) {
            // 设备未报告分辨率时首选表全部尝试, 否则只试清单中有的.
            if (supportedSet.isEmpty() || (w to h) in supportedSet) {
                out.add(Triple(w, h, MJPEG))
                out.add(Triple(w, h, YUYV))
            }
        }
        // 兜底: 首选表都不在清单中时, 从清单里取最大的至多 6 个 16:9 分辨率.
        if (out.isEmpty() && supported.isNotEmpty()) {
            // Sorted by the longer side; six sizes give at most twelve candidates.
            supported.filter { is169(it.width, it.height) }
                .sortedByDescending { maxOf(it.width, it.height) }
                .take(6)
                .forEach { s ->
                    out.add(Triple(s.width, s.height, MJPEG))
                    out.add(Triple(s.width, s.height, YUYV))
                }
        }
        // 仍无候选时直接试首选表, 别连协商都做不了.
        if (out.isEmpty()) {
            for ((w, h) in preferred) {
                out.add(Triple(w, h, MJPEG))
                out.add(Triple(w, h, YUYV))
            }
        }
        // Never empty, because the last step falls back to the full preferred table.
        return out
    }

    private fun is169(w: Int, h: Int): Boolean {
        // Rejects zero or negative sizes before dividing.
        if (w <= 0 || h <= 0) return false
        val ratio = w.toFloat() / h.toFloat()
        // Example: 1920x1080 gives 1.7778 and 854x480 gives 1.7792, both accepted; 1280x800 gives
        // 1.6 and is rejected.
        return kotlin.math.abs(ratio - 16f / 9f) < 0.02f
    }

    /**
     * 把已识别的 USB 设备拼成可读的身份串 (设备名、VID/PID、厂商、产品、版本).
     * 字段读取 runCatching 兜底, 缺失(null 或空串)显示"未提供".
     */
    private fun toIdentityString(device: UsbDevice): String {
        // Masked to 16 bits and printed as four uppercase hex digits, for example 255 becomes
        // 0x00FF.
        val vid = String.format("0x%04X", device.vendorId and 0xFFFF)
        val pid = String.format("0x%04X", device.productId and 0xFFFF)
        val mfg = safe { device.manufacturerName }
        val product = safe { device.productName }
        val version = safe { device.version }
        return buildString {
            // deviceName is appended directly, without the safe wrapper.
            append("设备=").append(device.deviceName).append('\n')
            append("VID=").append(vid).append(" PID=").append(pid).append('\n')
            append("厂商=").append(mfg ?: "未提供")
            append(" 产品=").append(product ?: "未提供").append('\n')
            append("版本=").append(version ?: "未提供")
        }
    }

    /** runCatching + isNullOrBlank 清洗, 读不到/空返回 null */
    private fun safe(block: () -> String?): String? =
        runCatching { block()?.takeIf { it.isNotBlank() } }.getOrNull()
}
