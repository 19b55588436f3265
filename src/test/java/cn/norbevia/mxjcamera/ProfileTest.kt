/*
 * Runs the profile tab inside MainActivity against the test server. It covers profile data and
 * load errors, expired tokens, logout, account deletion, the save-location choice, and the links
 * and mini-program dialog. `openProfile` builds MainActivity through a controller held in a field,
 * so one test can later pause and destroy the same instance. It then taps the settings nav and
 * waits for ProfileFragment. Flows that end at login are checked with `assertBackAtLogin`, which
 * drains the queue of started intents until it finds LoginActivity.
 */
package cn.norbevia.mxjcamera

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.norbevia.mxjcamera.auth.LoginActivity
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.fragment.CaptureActivity
import cn.norbevia.mxjcamera.fragment.ProfileFragment
import cn.norbevia.mxjcamera.storage.PhotoStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Always reads the current controller, so it is only valid after `openProfile` has run.
     */
    private val activity get() = controller.get()

    private fun openProfile() {
        // MainActivity needs a signed-in user here, or it leaves for login before the profile tab
        // exists.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<View>(R.id.nav_settings).performClick()
        waitFor("profile") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ProfileFragment }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun assertBackAtLogin() {
        var next = shadowOf(activity).nextStartedActivity
        // Other intents may be queued before the login one, so they are skipped. The loop stops at
        // LoginActivity or when the queue is empty.
        while (next != null && next.component?.className != LoginActivity::class.java.name) next = shadowOf(activity).nextStartedActivity
        assertNotNull(next)
        assertFalse(UserManager.isLoggedIn(context))
    }

    @Test
    fun profileShowsServerDataAndLoadErrorsShowDash() {
        val created = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2025-03-04 10:00")!!
        server.addUser("13812345678", "secret1", "小明", created.time)
        server.bindWechat("13812345678", "wx-openid-1")
        // Logs in through the API to get a token the server accepts, then stores it with a stale
        // local nickname. The profile screen must replace that nickname with the server's value.
        val login = runBlocking { cn.norbevia.mxjcamera.network.ApiClient.loginWithPassword("13812345678", "secret1") }.data!!
        UserManager.login(context, login.user.phone, login.user.id, "旧昵称", login.token)
        server.userByPhone("13812345678")!!.nickname = "新昵称"
        openProfile()
        waitFor("profile data") { text(R.id.user_wechat_status) == "已绑定" }
        // The phone is masked as the first three digits, four asterisks and the last four:
        // 13812345678 becomes 138****5678.
        assertEquals("138****5678", text(R.id.user_phone))
        assertEquals("新昵称", text(R.id.user_nickname))
        assertEquals("新昵称", UserManager.getUserNickname(context))
        // The creation time is shown as a date in the device's default time zone, so the expected
        // text is formatted the same way.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(created), text(R.id.user_created))

        backendDown {
            // Leaving and reopening the tab forces the profile to load again while the backend is
            // unreachable.
            activity.findViewById<View>(R.id.nav_home).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            click(R.id.nav_settings)
            waitFor("load error") { activity.findViewById<TextView>(R.id.user_created)?.text?.toString() == "-" }
        }
        // After a failed load, the creation field shows "-" but the nickname keeps the cached
        // value.
        assertEquals("新昵称", text(R.id.user_nickname))
    }

    @Test
    fun invalidTokenSignsOutToLoginOnce() {
        server.addUser("13812345678", "secret1", "小明")
        // The stored token is not one the server issued, so the profile's request fails
        // authentication.
        UserManager.login(context, "13812345678", 1, "小明", "expired-token")
        openProfile()
        waitFor("signed out") { activity.isFinishing }
        assertBackAtLogin()
        assertEquals("登录已过期，请重新登录", lastToast())
        // Destroys the activity, then makes another authenticated call with the same bad token. No
        // further LoginActivity may start, so the sign-out runs only once.
        controller.pause().stop().destroy()
        runBlocking { cn.norbevia.mxjcamera.network.ApiClient.verifyToken() }
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every intent still queued, so none can slip past the check.
        val later = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(later.none { it.component?.className == LoginActivity::class.java.name })
    }

    @Test
    fun logoutReturnsToLogin() {
        signIn()
        openProfile()
        click(R.id.btn_logout)
        // Logout goes through a confirmation dialog, and only its positive button signs out.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertBackAtLogin()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteAccountNeedsTheWordAndPasswordThenClearsPhotos() {
        signIn()
        val photo = runBlocking { PhotoStorage.savePhoto(context, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))!! }
        openProfile()
        click(R.id.btn_delete_account)
        val d = dialog()
        val error = d.findViewById<TextView>(R.id.tv_error)!!
        d.findViewById<EditText>(R.id.et_confirmation)!!.setText("delete")
        d.findViewById<View>(R.id.btn_next)!!.performClick()
        // Step one accepts only the exact upper-case word, so the lower-case entry is rejected
        // with an inline error.
        assertEquals("请输入大写 DELETE 以确认", error.text.toString())
        d.findViewById<EditText>(R.id.et_confirmation)!!.setText("DELETE")
        d.findViewById<View>(R.id.btn_next)!!.performClick()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.step2_container)!!.visibility)

        d.findViewById<EditText>(R.id.et_password)!!.setText("wrong12")
        d.findViewById<View>(R.id.btn_confirm_delete)!!.performClick()
        waitFor("password error") { error.visibility == View.VISIBLE && error.text.toString() == "密码错误" }
        // After a wrong password the confirm button is enabled again, so the user can retry in the
        // same dialog.
        assertTrue(d.findViewById<View>(R.id.btn_confirm_delete)!!.isEnabled)

        d.findViewById<EditText>(R.id.et_password)!!.setText("secret1")
        d.findViewById<View>(R.id.btn_confirm_delete)!!.performClick()
        waitFor("account deleted") { activity.isFinishing }
        assertBackAtLogin()
        assertNull(server.userByPhone("13812345678"))
        // Deleting the account removes the server user and also this user's local photo files.
        assertFalse(File(photo.filePath).exists())
    }

    @Test
    fun saveLocationDialogDecidesWherePhotosGo() {
        signIn()
        openProfile()
        // Private saving is the default before any choice is made.
        assertEquals("私密保存", text(R.id.save_location_text))
        click(R.id.save_location_section)
        val d = ShadowDialog.getLatestDialog()
        // Tapping the album card selects its radio button and clears the private one, so the two
        // act as one choice.
        d.findViewById<View>(R.id.card_album).performClick()
        assertTrue(d.findViewById<RadioButton>(R.id.radio_album).isChecked)
        assertFalse(d.findViewById<RadioButton>(R.id.radio_private).isChecked)
        d.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("保存到相册", text(R.id.save_location_text))

        val photo = runBlocking { PhotoStorage.savePhoto(context, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))!! }
        assertEquals(1, photo.saveMode)
        // In album mode the saved photo's path is a MediaStore content URI, not a file path.
        assertTrue(photo.filePath, photo.filePath.startsWith("content://media/"))
    }

    @Test
    fun reconnectLinksAndMiniProgramImageIsShownAndSaved() {
        signIn()
        openProfile()
        click(R.id.btn_reconnect)
        var next = shadowOf(activity).nextStartedActivity
        // Skips any intents queued before the CaptureActivity one.
        while (next != null && next.component?.className != CaptureActivity::class.java.name) next = shadowOf(activity).nextStartedActivity
        assertNotNull(next)

        click(R.id.link_terms_setting)
        assertEquals("${server.baseUrl}/terms-of-service.html", shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.link_privacy_setting)
        assertEquals("${server.baseUrl}/privacy-policy.html", shadowOf(activity).nextStartedActivity.dataString)

        click(R.id.btn_miniprogram)
        val d = dialog()
        assertTrue(d.findViewById<TextView>(R.id.phone_hint)!!.text.contains("138****5678"))
        val image = d.findViewById<ImageView>(R.id.qrcode_image)!!
        waitFor("qr image") { image.tag is Bitmap }
        // The dialog keeps the decoded QR bitmap in the ImageView's tag, and it is 240 pixels
        // wide.
        assertEquals(240, (image.tag as Bitmap).width)
        d.findViewById<View>(R.id.btn_save_qrcode)!!.performClick()
        waitFor("saved") { lastToast() == "已保存到相册，可用微信扫一扫从相册选取识别" }
        // Robolectric's content resolver records inserts, so the last one is the QR image written
        // to the gallery as JPEG.
        val insert = shadowOf(context.contentResolver).insertStatements.last()
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }
}
