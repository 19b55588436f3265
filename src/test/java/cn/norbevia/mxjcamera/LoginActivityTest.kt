/*
 * Drives the login screen end to end against the test server kept by AppTest: password sign-in,
 * SMS sign-in through a captcha dialog, registration and the legal links. Each test seeds users on
 * `server`, opens LoginActivity with `open()`, then types and clicks by view id. `requestSmsCode`
 * is the shared path into the SMS flow: it solves the captcha dialog and returns the code the
 * server issued. `assertWentToMain` is the common finish. It waits for the activity to finish,
 * then checks the next started intent and the stored login state.
 */
package cn.norbevia.mxjcamera

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.norbevia.mxjcamera.auth.LoginActivity
import cn.norbevia.mxjcamera.auth.UserManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {

    /**
     * Reassigned by every `open()`, so each test must call `open()` before any helper that reads
     * views.
     */
    private lateinit var activity: LoginActivity

    private fun open() {
        // `setup()` runs the activity through create, start and resume, so the views exist as soon
        // as this returns.
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun label(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun assertWentToMain() {
        // Sign-in completes asynchronously, so the test waits for the activity to finish before it
        // inspects the intent it started.
        waitFor("main") { activity.isFinishing }
        // `nextStartedActivity` pops the queue of started intents, so the MainActivity intent has
        // to be the first one queued after login.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(UserManager.isLoggedIn(context))
    }

    /** Asks for an SMS code through the captcha dialog, reading the captcha off its image as a user does. */
    private fun requestSmsCode(phone: String): String {
        type(R.id.phone_input, phone)
        click(R.id.btn_get_sms)
        waitFor("captcha dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The captcha image is the SVG markup loaded into the WebView that sits next to the
        // dialog's input field. The text is read back from the last `loadDataWithBaseURL` call.
        val svg = shadowOf(findWebView(dialog.findViewById(android.R.id.edit)!!)).lastLoadDataWithBaseURL.data
        // Captures the four word characters inside an SVG `<text>` element, which is the captcha
        // shown to the user.
        val captcha = Regex(""">(\w{4})</text>""").find(svg)!!.groupValues[1]
        // The captcha is typed in lower case, so the request only goes through if the captcha
        // check accepts a different letter case.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(captcha.lowercase())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("code sent") { lastToast() == "验证码已发送" }
        // The server records the code it sent to this number, which stands in for reading the SMS.
        return server.lastCodeFor(phone)!!
    }

    /**
     * Assumes the WebView is the first child of the same container that holds the captcha input.
     */
    private fun findWebView(input: View): WebView = (input.parent as android.view.ViewGroup).getChildAt(0) as WebView

    @Test
    fun passwordLoginReachesMainAndWrongPasswordShowsTheServerMessage() {
        server.addUser("13812345678", "secret1", "小明")
        open()
        type(R.id.phone_input, "13812345678")
        type(R.id.password_input, "wrong99")
        click(R.id.btn_login)
        // A wrong password must leave the user signed out and put the button label back to its
        // idle text, so a second attempt can follow straight away.
        waitFor("error") { lastToast() == "手机号或密码错误" }
        assertFalse(UserManager.isLoggedIn(context))
        assertEquals("登录", label(R.id.btn_login))

        type(R.id.password_input, "secret1")
        click(R.id.btn_login)
        assertWentToMain()
        assertEquals("小明", UserManager.getUserNickname(context))
    }

    @Test
    fun smsLoginThroughCaptchaAndCodeWithCountdown() {
        server.addUser("13812345678", "secret1", "小明")
        open()
        click(R.id.mode_sms)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sms_row).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.password_input).visibility)
        val code = requestSmsCode("13812345678")
        // Right after the code is sent, the button shows a seconds countdown such as "59s" in
        // place of its label.
        assertTrue(label(R.id.btn_get_sms).matches(Regex("""\d+s""")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // After 30 simulated seconds the label reads 29s or 30s, which allows one tick of slack on
        // a countdown of about a minute.
        assertTrue(label(R.id.btn_get_sms).matches(Regex("""(29|30)s""")))
        // 30 + 31 = 61 seconds in total, past the end of the countdown, so the label and the
        // enabled state must be back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("获取验证码", label(R.id.btn_get_sms))
        assertTrue(activity.findViewById<View>(R.id.btn_get_sms).isEnabled)

        type(R.id.sms_code_input, code)
        click(R.id.btn_login)
        assertWentToMain()
    }

    @Test
    fun registerChecksEachFieldThenSignsIn() {
        open()
        click(R.id.btn_register)
        assertEquals("注册", label(R.id.btn_login))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.terms_row).visibility)
        val code = requestSmsCode("13900001111")
        type(R.id.sms_code_input, code)
        type(R.id.nickname_input, "阿花")
        type(R.id.password_input, "pass123")
        type(R.id.confirm_password_input, "pass124")

        // With the terms box unchecked, the first click reports only the terms message, even
        // though the passwords also differ. The terms check therefore runs before the password
        // comparison.
        click(R.id.btn_login)
        assertEquals("请阅读并同意服务条款", lastToast())
        activity.findViewById<CheckBox>(R.id.cb_agree_terms).isChecked = true
        click(R.id.btn_login)
        assertEquals("两次密码输入不一致", lastToast())
        // The passwords still differ here, yet a one-character nickname gets its own message, so
        // the nickname length is checked before the passwords are compared.
        type(R.id.nickname_input, "花")
        click(R.id.btn_login)
        assertEquals("昵称至少2个字符", lastToast())
        type(R.id.nickname_input, "阿花")
        type(R.id.confirm_password_input, "pass123")
        click(R.id.btn_login)
        assertWentToMain()
        // Registration must create the account on the server as well as sign in locally.
        assertNotNull(server.userByPhone("13900001111"))
        assertEquals("阿花", UserManager.getUserNickname(context))
    }

    @Test
    fun termsAndPrivacyLinksOpenTheBrowser() {
        open()
        click(R.id.btn_register)
        click(R.id.link_terms)
        val terms: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        // The links are built on the same base URL the app uses for its API, so here they point at
        // the test server.
        assertEquals("${server.baseUrl}/terms-of-service.html", terms.dataString)
        click(R.id.link_privacy)
        assertEquals("${server.baseUrl}/privacy-policy.html", shadowOf(activity).nextStartedActivity.dataString)
    }
}
