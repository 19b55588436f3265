/*
 * Runs a live preview from a USB camera through UvcController and lets the user capture, save and
 * color-tune frames. onCreate checks the login, loads three boolean options from the
 * "uvc_settings" preferences, and builds the controller with five callbacks. Those callbacks push
 * status text, frame counts, source size, auto-captured bitmaps and hints back onto the UI thread.
 * The same option fields are written by the settings sheet, persisted to preferences, and reread
 * in onResume so the controller is re-armed after each pause. Both manual and automatic shots go
 * through shutterFeedback and then saveBitmap, which stores them via PhotoStorage on
 * lifecycleScope.
 */
package cn.norbevia.mxjcamera.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.norbevia.mxjcamera.ColorTune
import cn.norbevia.mxjcamera.MainActivity
import cn.norbevia.mxjcamera.R
import cn.norbevia.mxjcamera.UvcController
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.databinding.ActivityCaptureBinding
import cn.norbevia.mxjcamera.storage.PhotoStorage
import cn.norbevia.mxjcamera.widget.QuickToast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

class CaptureActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCaptureBinding
    private var controller: UvcController? = null

    /**
     * Mirrors of the stored options, reloaded from preferences by loadSettings on create and on
     * every resume.
     */
    private var autoCaptureOn = false
    private var soundCaptureOn = false
    private var ultraClearOn = false
    private var fullscreen = false
    /**
     * Set once in onCreate from the smallest screen side in dp; it picks the initial fullscreen
     * state and the orientation used when leaving fullscreen.
     */
    private var isTablet = false

    /**
     * frameCounter counts frames since lastFpsTime. lastFpsTime starts at 0, so the first frame
     * sees an elapsed time equal to uptime, yields 0 fps and only opens the first measuring
     * window.
     */
    private var frameCounter = 0
    private var lastFpsTime = 0L
    private var currentFps = 0
    /**
     * Latest raw controller status; refreshStatusText re-renders it whenever the fps figure
     * changes.
     */
    private var lastStatusMsg = ""

    /**
     * Index into ColorTune.presets, reset to 0 by setupColorTuneButtons and advanced cyclically on
     * each tap.
     */
    private var currentColorIndex = 0
    // The open settings sheet's sound switch, checked once the microphone is granted.
    private var soundSwitch: Switch? = null

    /**
     * On grant this repeats the switch's enable path. Setting soundSwitch checked fires its
     * listener again, and with permission now held it takes the enable branch. On denial nothing
     * runs, and the switch stays off because it was unchecked before launching.
     */
    private val micPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            soundCaptureOn = true
            controller?.setSoundCaptureEnabled(true)
            saveSetting("sound_capture", true)
            updateFeatureHints()
            soundSwitch?.isChecked = true
        }
    }

    /**
     * Only reports a denial; no retry is made, and the preview is still attempted.
     */
    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) Toast.makeText(this, "需要相机权限才能使用拍摄功能", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return skips inflation and controller setup, so nothing below runs for a logged-out
        // user.
        if (!UserManager.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        UserManager.initToken(this)

        binding = ActivityCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Loaded before the controller is built so the stored options can be applied right after
        // attach.
        loadSettings()

        // 仅当未授权相机权限时才申请
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }

        val metrics = resources.displayMetrics
        // A 1080x2400 screen at density 2.75 gives 1080/2.75 ≈ 393 dp, so it is a phone. A
        // 1600x2560 screen at density 2.0 gives 800 dp, so it is a tablet.
        isTablet = minOf(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600f

        fullscreen = isTablet
        binding.btnFullscreen.contentDescription = if (fullscreen) "退出全屏" else "全屏"
        applyImmersive(fullscreen)

        // Four of the callbacks wrap their work in runOnUiThread. The per-frame one only touches
        // counters and hops to the UI thread once per second.
        controller = UvcController(
            // 状态消息
            { msg ->
                runOnUiThread {
                    updateStatusDisplay(msg)
                    // Capture is allowed only while the status text contains the preview marker,
                    // the same marker refreshStatusText treats as connected.
                    binding.btnCapture.isEnabled = msg.contains("预览中")
                }
            },
            // 每帧回调，用于统计帧率
            {
                frameCounter++
                val now     = SystemClock.elapsedRealtime()
                val elapsed = now - lastFpsTime
                if (elapsed >= 1000L) {
                    // For example, 45 frames over 1500 ms gives 45*1000/1500 = 30 fps. The counter
                    // then restarts from the current time.
                    currentFps  = (frameCounter * 1000f / elapsed).toInt()
                    frameCounter = 0
                    lastFpsTime  = now
                    runOnUiThread { refreshStatusText() }
                }
            },
            // 分辨率变化
            { w, h ->
                runOnUiThread {
                    // The preview gets the new source size, then updateCropFill re-evaluates crop
                    // fill and control placement.
                    binding.preview.setAspectRatio(w, h)
                    binding.preview.setSourceSize(w, h)
                    updateCropFill()
                }
            },
            // 自动抓拍
            { bmp ->
                runOnUiThread {
                    shutterFeedback()
                    // Auto captures use the same feedback and save path as the shutter button,
                    // flagged isAuto for PhotoStorage.
                    saveBitmap(bmp, isAuto = true)
                }
            },
            // 提示消息
            { msg ->
                runOnUiThread { QuickToast.show(this, msg, 80) }
            }
        ).also { ctrl ->
            ctrl.attach(binding.preview, this)
            // Stored options are pushed after attach. onResume repeats this because onPause turns
            // sound capture off.
            ctrl.ultraClearMode = ultraClearOn
            if (autoCaptureOn) ctrl.setAutoCaptureEnabled(true)
            if (soundCaptureOn) ctrl.setSoundCaptureEnabled(true)
        }

        setupColorTuneButtons()

        binding.btnCapture.setOnClickListener {
            captureAndSave()
        }

        binding.btnFullscreen.setOnClickListener {
            toggleFullscreen()
        }

        binding.btnSettings.setOnClickListener {
            showSettingsPanel()
        }

        binding.btnBack.setOnClickListener {
            backFromCapture()
        }

        updateCropFill()
        updateFeatureHints()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Crop fill and control placement depend on orientation, so both are recomputed.
        updateCropFill()
    }

    // 由 USB 接入启动或处于任务栈根部时回到主页，否则直接关闭
    private fun backFromCapture() {
        // Launched by a USB attach intent or alone in its task, there is nothing sensible beneath
        // it, so MainActivity is started with CLEAR_TOP to reuse an existing instance.
        val backToMain = intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED ||
            isTaskRoot
        if (backToMain) {
            startActivity(Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            finish()
        } else {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // soundCaptureOn itself is left true, so onResume knows to re-enable listening.
        controller?.pause()
        if (soundCaptureOn) controller?.setSoundCaptureEnabled(false)
    }

    override fun onResume() {
        super.onResume()
        // Reloading first picks up changes saved elsewhere. Sound capture is re-enabled only if
        // the microphone is still granted, since it may be revoked while paused.
        loadSettings()
        controller?.resume(binding.preview, this)
        controller?.ultraClearMode = ultraClearOn
        if (autoCaptureOn) controller?.setAutoCaptureEnabled(true)
        if (soundCaptureOn &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            controller?.setSoundCaptureEnabled(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After nulling, every controller?. call in this class becomes a no-op.
        controller?.release()
        controller = null
    }

    /**
     * Keys never written read as false, so all three options start off.
     */
    private fun loadSettings() {
        val prefs = getSharedPreferences("uvc_settings", MODE_PRIVATE)
        autoCaptureOn = prefs.getBoolean("auto_capture", false)
        soundCaptureOn = prefs.getBoolean("sound_capture", false)
        ultraClearOn = prefs.getBoolean("ultra_clear", false)
    }

    private fun saveSetting(key: String, value: Boolean) {
        getSharedPreferences("uvc_settings", MODE_PRIVATE)
            .edit().putBoolean(key, value).apply()
    }

    /**
     * A new sheet is built on each tap; soundSwitch is repointed to the newest sound switch so the
     * mic callback updates the visible one.
     */
    private fun showSettingsPanel() {
        val dialog = BottomSheetDialog(this)
        val view   = layoutInflater.inflate(R.layout.dialog_capture_settings, null)

        val swAuto  = view.findViewById<Switch>(R.id.switch_auto_capture)
        val swSound = view.findViewById<Switch>(R.id.switch_sound_capture)
        val swHigh  = view.findViewById<Switch>(R.id.switch_high_res)
        soundSwitch = swSound

        // Initial states are set before the listeners are attached, so these assignments do not
        // trigger saves or controller calls.
        swAuto.isChecked  = autoCaptureOn
        swSound.isChecked = soundCaptureOn
        swHigh.isChecked  = ultraClearOn

        swAuto.setOnCheckedChangeListener { _, checked ->
            autoCaptureOn = checked
            controller?.setAutoCaptureEnabled(checked)
            saveSetting("auto_capture", checked)
            updateFeatureHints()
        }

        swSound.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                    micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    // Unchecking fires this listener with false, which runs the off branch and
                    // saves false until the permission result turns it back on.
                    swSound.isChecked = false
                } else {
                    soundCaptureOn = true
                    controller?.setSoundCaptureEnabled(true)
                    saveSetting("sound_capture", true)
                    updateFeatureHints()
                }
            } else {
                soundCaptureOn = false
                controller?.setSoundCaptureEnabled(false)
                saveSetting("sound_capture", false)
                updateFeatureHints()
            }
        }

        swHigh.setOnCheckedChangeListener { _, checked ->
            ultraClearOn = checked
            // Crop fill depends on ultraClearOn, so it is recomputed right after the mode changes.
            controller?.setUltraClear(checked)
            updateCropFill()
            saveSetting("ultra_clear", checked)
            updateFeatureHints()
        }

        dialog.setContentView(view)

        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            if (sheet != null) {
                val behavior = BottomSheetBehavior.from(sheet)
                // Expanding fully and using the screen height as peek height keeps the sheet from
                // stopping half-open.
                behavior.state    = BottomSheetBehavior.STATE_EXPANDED
                behavior.peekHeight = resources.displayMetrics.heightPixels
            }
        }

        dialog.show()
    }

    private fun toggleFullscreen() {
        fullscreen = !fullscreen
        // Fullscreen always forces landscape. Leaving it keeps tablets in landscape and returns
        // phones to portrait.
        requestedOrientation = if (fullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            if (isTablet) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding.btnFullscreen.contentDescription = if (fullscreen) "退出全屏" else "全屏"
        applyImmersive(fullscreen)

        // Buffer resize, relayout and crop update are deferred by 100 ms instead of running right
        // after the orientation request.
        binding.preview.postDelayed({
            controller?.updateSurfaceBufferSize()
            binding.preview.requestLayout()
            updateCropFill()
        }, 100)
    }

    private fun updateCropFill() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Crop fill needs both ultra clear and landscape; in portrait the preview is never
        // cropped.
        binding.preview.cropFillEnabled = ultraClearOn && isLandscape
        binding.preview.requestLayout()
        applyOrientationLayout(isLandscape)
    }

    private fun updateFeatureHints() {
        val hints = buildList {
            if (autoCaptureOn) add("定格抓拍 已开启")
            if (soundCaptureOn) add("声控拍照 已开启")
            if (ultraClearOn)  add("超清模式 已开启")
        }
        if (hints.isEmpty()) {
            binding.featureHints.visibility = View.GONE
        } else {
            binding.featureHints.text      = hints.joinToString("\n")
            binding.featureHints.visibility = View.VISIBLE
        }
    }

    // 根据横竖屏调整控件的位置
    private fun applyOrientationLayout(isLandscape: Boolean) {
        binding.status.visibility = if (isLandscape) View.GONE else View.VISIBLE

        // Fresh params are built each time, so margins not set in a branch fall back to 0. The
        // values are raw pixels, not dp.
        binding.status.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            if (isLandscape) {
                gravity     = Gravity.CENTER_VERTICAL or Gravity.START
                marginStart = 24
                topMargin   = 0
            } else {
                gravity     = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                topMargin   = 20
            }
        }

        binding.colorBtnGroup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            if (isLandscape) {
                gravity      = Gravity.BOTTOM or Gravity.START
                marginStart  = 24
                bottomMargin = 40
            } else {
                gravity      = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = 20
            }
        }

        binding.featureHints.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            if (isLandscape) {
                gravity      = Gravity.BOTTOM or Gravity.END
                marginEnd    = 24
                bottomMargin = 24
            } else {
                gravity      = Gravity.BOTTOM or Gravity.START
                marginStart  = 16
                bottomMargin = 20
            }
        }
    }

    /**
     * Sticky immersive hides both system bars. The screen is kept awake only while fullscreen.
     */
    private fun applyImmersive(on: Boolean) {
        if (on) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun setupColorTuneButtons() {
        currentColorIndex = 0
        refreshColorButton()
        binding.colorBtnGroup.setOnClickListener {
            // 点击循环切换到下一个色彩模式
            currentColorIndex = (currentColorIndex + 1) % ColorTune.presets.size
            val preset = ColorTune.presets[currentColorIndex]
            // The "off" preset clears the matrix instead of applying its own.
            binding.preview.colorMatrix = if (preset.key == "off") null else preset.matrix
            refreshColorButton()
        }
    }

    private fun refreshColorButton() {
        val key   = ColorTune.presets[currentColorIndex].key
        // Any key other than B, C or D is labelled A, including "off".
        val label = when (key) { "B" -> "B"; "C" -> "C"; "D" -> "D"; else -> "A" }
        binding.colorBtnLabel.text = "色彩模式$label"
    }

    private fun updateStatusDisplay(msg: String) {
        lastStatusMsg = msg
        refreshStatusText()
    }

    private fun refreshStatusText() {
        val raw = lastStatusMsg
        // Takes the first WxH token, so "预览中 1280x720" yields "1280x720". The fps suffix appears
        // only when a resolution was found.
        val resolution = Regex("""(\d+x\d+)""").find(raw)?.value
        val connected  = raw.contains("预览中") || raw.contains("识别到设备") || raw.contains("USB 已授权")
        val fpsStr     = if (resolution != null) " · ${currentFps}fps" else ""
        binding.status.text = buildList {
            // The preview marker wins; the detection or USB-authorised markers show connecting,
            // and anything else shows not connected.
            add(when {
                raw.contains("预览中") -> "美学镜已连接"
                connected       -> "连接中…"
                else            -> "未连接美学镜"
            })
            if (resolution != null) add("$resolution$fpsStr")
        }.joinToString("\n")
    }

    private fun captureAndSave() {
        // A null controller compares as not previewing, so the user gets the not-previewing toast.
        if (controller?.isPreviewing == true) {
            val bmp = controller?.captureFrame()
            if (bmp == null) { toast("取帧失败"); return }
            shutterFeedback()
            saveBitmap(bmp, isAuto = false)
        } else {
            toast("尚未预览，无法拍照")
        }
    }

    private fun shutterFeedback() {
        // A missing or failing vibrator is swallowed so the flash still plays.
        runCatching {
            val vm = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vm.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vm.vibrate(30)
            }
        }
        runOnUiThread {
            // The overlay appears at 60% opacity, fades to 0 over 180 ms, then is hidden so it
            // does not block touches.
            binding.shutterFlash.visibility = View.VISIBLE
            binding.shutterFlash.alpha = 0.6f
            binding.shutterFlash.animate().alpha(0f).setDuration(180).withEndAction {
                binding.shutterFlash.visibility = View.GONE
            }.start()
        }
    }

    private fun saveBitmap(bmp: Bitmap, isAuto: Boolean) {
        // 启动协程前先取得设备信息
        val devInfo = controller?.getCaptureDeviceInfo()
        lifecycleScope.launch {
            val result = PhotoStorage.savePhoto(
                this@CaptureActivity,
                bmp,
                isAuto,
                devInfo
            )
            // A null result from PhotoStorage is treated as a failed save.
            if (result != null) toast("已保存")
            else toast("保存失败")
        }
    }

    private fun toast(msg: String) {
        runOnUiThread {
            // Toasts sit 24 px from the edge in landscape and 80 px in portrait, matching the
            // offset used for controller hints.
            val yOff = if (resources.configuration.orientation ==
                       Configuration.ORIENTATION_LANDSCAPE) 24 else 80
            QuickToast.show(this, msg, yOff)
        }
    }
}
