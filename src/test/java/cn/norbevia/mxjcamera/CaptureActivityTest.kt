package cn.norbevia.mxjcamera

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import cn.norbevia.mxjcamera.fragment.CaptureActivity
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoStorage
import com.serenegiant.usb.Size
import com.serenegiant.usb.UVCCamera
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest : AppTest() {

    private val usbManager get() = context.getSystemService(UsbManager::class.java)
    private lateinit var controller: ActivityController<CaptureActivity>
    private val activity get() = controller.get()
    private val preview get() = activity.findViewById<AspectTextureView>(R.id.preview)
    private val status get() = activity.findViewById<TextView>(R.id.status).text.toString()
    private val texture = SurfaceTexture(0)

    @After
    fun closeCapture() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        UVCCamera.deviceSizes.clear()
        ShadowAudioRecord.clearSource()
    }

    private fun camera(name: String = "/dev/bus/usb/001/002", vararg sizes: Pair<Int, Int>): UsbDevice {
        val device = UsbDevice.Builder(name, 0x1d6b, 0x0102, 239, 2, 1, "Norbevia", "MXJ Scope", "1.00",
            arrayOf<UsbConfiguration>(), null, false, false, false, false, true).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
        if (sizes.isNotEmpty()) {
            UVCCamera.deviceSizes[name] = sizes.flatMap { (w, h) -> listOf(Size(UVCCamera.FRAME_FORMAT_MJPEG, w, h)) }
        }
        return device
    }

    /** Starts the capture screen signed in, with the preview's SurfaceTexture given as the renderer would (unless [giveTexture] is false). */
    private fun start(settings: Map<String, Boolean> = emptyMap(), intent: Intent? = null, giveTexture: Boolean = true) {
        signIn()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val prefs = context.getSharedPreferences("uvc_settings", Context.MODE_PRIVATE).edit()
        settings.forEach { (k, v) -> prefs.putBoolean(k, v) }
        prefs.commit()
        controller = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup()
        if (giveTexture) preview.setSurfaceTexture(texture)
    }

    private fun plugIn(device: UsbDevice) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("preview") { status.startsWith("美学镜已连接") }
    }

    private fun savedPhotos(): List<Photo> = runBlocking { PhotoStorage.getPhotosForCurrentUser(context) }

    @Test
    fun attachedCameraPreviewsAndCaptureSavesItsDeviceInfo() {
        start()
        assertFalse(activity.findViewById<View>(R.id.btn_capture).isEnabled)
        plugIn(camera())
        assertTrue(status, status.contains("1920x1080"))
        activity.findViewById<View>(R.id.btn_capture).performClick()
        waitFor("saved photo") { savedPhotos().isNotEmpty() }
        val photo = savedPhotos().single()
        assertEquals("MXJ Scope", photo.deviceLabel)
        assertEquals("external", photo.deviceType)
        assertEquals("1920x1080", photo.deviceResolution)
        assertFalse(photo.isAuto)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.filePath, bounds)
        assertEquals(1920, bounds.outWidth)
    }

    @Test
    fun cameraOpenedBeforeTheTextureExistsShowsConnectedOnceThePreviewStarts() {
        val device = camera()
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        start(intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device), giveTexture = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未连接美学镜", status)

        preview.setSurfaceTexture(texture)
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(status, status.startsWith("美学镜已连接\n1920x1080"))
        activity.findViewById<View>(R.id.btn_capture).performClick()
        waitFor("saved photo") { savedPhotos().isNotEmpty() }
        assertEquals("MXJ Scope", savedPhotos().single().deviceLabel)
        assertEquals("1920x1080", savedPhotos().single().deviceResolution)
    }

    @Test
    fun sizeOutsidePreferredListStillPreviewsAndNoUsableSizeReportsFailure() {
        start()
        plugIn(camera("/dev/bus/usb/001/003", 1024 to 576, 800 to 600))
        assertTrue(status, status.contains("1024x576"))

        val odd = camera("/dev/bus/usb/001/004", 800 to 600)
        shadowOf(usbManager).removeUsbDevice(camera("/dev/bus/usb/001/003"))
        shadowOf(usbManager).addOrUpdateUsbDevice(odd, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, odd))
        waitFor("negotiation failure") { status.startsWith("未连接美学镜") }
        assertFalse(activity.findViewById<View>(R.id.btn_capture).isEnabled)
    }

    @Test
    fun ultraClearUsesLargerSizesAndCropsTo16by9() {
        start(mapOf("ultra_clear" to true))
        plugIn(camera("/dev/bus/usb/001/005", 2592 to 1944, 1920 to 1080))
        assertTrue(status, status.contains("2592x1944"))
        activity.findViewById<View>(R.id.btn_capture).performClick()
        waitFor("saved photo") { savedPhotos().isNotEmpty() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(savedPhotos().single().filePath, bounds)
        assertEquals(2592, bounds.outWidth)
        assertEquals(1458, bounds.outHeight)
        assertEquals("2592x1944", savedPhotos().single().deviceResolution)
    }

    @Test
    fun colourPresetButtonCyclesAndSetsThePreviewMatrix() {
        start()
        val label = activity.findViewById<TextView>(R.id.color_btn_label)
        assertEquals("色彩模式A", label.text.toString())
        val seen = (1..4).map {
            activity.findViewById<View>(R.id.color_btn_group).performClick()
            label.text.toString() to preview.colorMatrix
        }
        assertEquals(listOf("色彩模式B", "色彩模式C", "色彩模式D", "色彩模式A"), seen.map { it.first })
        assertSame(ColorTune.presets[1].matrix, seen[0].second)
        assertSame(ColorTune.presets[3].matrix, seen[2].second)
        assertNull(seen[3].second)
    }

    @Test
    fun settingsSheetSwitchesAreKept() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        activity.findViewById<View>(R.id.btn_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        for (id in listOf(R.id.switch_auto_capture, R.id.switch_sound_capture, R.id.switch_high_res)) {
            sheet.findViewById<Switch>(id).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = context.getSharedPreferences("uvc_settings", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("auto_capture", false))
        assertTrue(prefs.getBoolean("sound_capture", false))
        assertTrue(prefs.getBoolean("ultra_clear", false))
        assertEquals("定格抓拍 已开启\n声控拍照 已开启\n超清模式 已开启",
            activity.findViewById<TextView>(R.id.feature_hints).text.toString())

        sheet.findViewById<Switch>(R.id.switch_auto_capture).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("auto_capture", true))
    }

    @Test
    fun frozenPreviewAutoCapturesOncePerFreeze() {
        start(mapOf("auto_capture" to true))
        plugIn(camera())
        val listener = preview.surfaceTextureListener!!
        repeat(40) {
            listener.onSurfaceTextureUpdated(texture)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        waitFor("auto photo") { savedPhotos().isNotEmpty() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val photo = savedPhotos().single()
        assertTrue(photo.fileName, photo.fileName.startsWith("MXJ_AUTO_"))
        assertTrue(photo.isAuto)
    }

    @Test
    fun loudSoundTriggersOneCapture() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val level = java.util.concurrent.atomic.AtomicInteger(0)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                audioData.fill(level.get().toShort(), offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
        start(mapOf("sound_capture" to true))
        plugIn(camera())
        Thread.sleep(100)
        assertTrue(savedPhotos().isEmpty())
        level.set(20000)
        waitFor("sound photo") { savedPhotos().isNotEmpty() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(savedPhotos().single().fileName.startsWith("MXJ_AUTO_"))
    }

    @Test
    fun unplugReleasesTheCamera() {
        start()
        val device = camera()
        plugIn(device)
        shadowOf(usbManager).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("unplugged") { status == "未连接美学镜" }
        assertFalse(activity.findViewById<View>(R.id.btn_capture).isEnabled)
        activity.findViewById<View>(R.id.btn_capture).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("尚未预览，无法拍照", lastToast())
    }

    @Test
    fun fullscreenTogglesOrientationAndCropFillFollowsUltraClearInLandscape() {
        start(mapOf("ultra_clear" to true))
        val button = activity.findViewById<View>(R.id.btn_fullscreen)
        assertEquals("全屏", button.contentDescription)
        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals("退出全屏", button.contentDescription)
        assertFalse(preview.cropFillEnabled)

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(activity.resources.configuration)
        assertTrue(preview.cropFillEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.status).visibility)

        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun pauseReleasesTheCameraAndResumeReopensIt() {
        start()
        plugIn(camera())
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未连接美学镜", status)
        assertFalse(activity.findViewById<View>(R.id.btn_capture).isEnabled)
        controller.resume()
        waitFor("preview again") { status.startsWith("美学镜已连接\n1920x1080") }
        assertTrue(activity.findViewById<View>(R.id.btn_capture).isEnabled)
    }

    @Test
    fun backGoesHomeAsTaskRootOrWhenStartedByUsbElseCloses() {
        start()
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        controller = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        shadowOf(activity).setIsTaskRoot(false)
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)

        controller = Robolectric.buildActivity(CaptureActivity::class.java, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup()
        shadowOf(activity).setIsTaskRoot(false)
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
