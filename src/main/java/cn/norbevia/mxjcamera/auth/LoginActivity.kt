/*
 * Runs the sign-in and sign-up screen: it goes straight to MainActivity when UserManager reports a
 * stored login, and otherwise shows a form whose rows depend on isRegisterMode and isPasswordMode.
 * Getting an SMS code takes several steps: check the phone number, fetch a captcha, show its SVG
 * in a dialog, send the typed text with the captcha id, then start a 60-second countdown on the
 * button. Password login, SMS login and registration all pass through doLogin. Each ends in
 * handleLoginResponse, which stores the user, resets AuthEventBus and opens MainActivity.
 */
package cn.norbevia.mxjcamera.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.norbevia.mxjcamera.Config
import cn.norbevia.mxjcamera.MainActivity
import cn.norbevia.mxjcamera.R
import cn.norbevia.mxjcamera.databinding.ActivityLoginBinding
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.network.AuthEventBus
import cn.norbevia.mxjcamera.network.CaptchaData
import cn.norbevia.mxjcamera.network.LoginResponse
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Held so onDestroy can cancel a countdown that is still running.
     */
    private var countDownTimer: CountDownTimer? = null
    private var currentCaptcha: CaptchaData? = null
    /**
     * When true it overrides isPasswordMode in updateModeUI, which then shows the password row and
     * the SMS row together.
     */
    private var isRegisterMode = false
    private var isPasswordMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        UserManager.initToken(this)
        // Returning here skips wiring listeners on an activity that has already been finished.
        if (UserManager.isLoggedIn(this)) {
            goToMain()
            return
        }

        setMode(true)
        updateModeUI()

        binding.modePassword.setOnClickListener { setMode(true) }
        binding.modeSms.setOnClickListener { setMode(false) }
        binding.btnGetSms.setOnClickListener { showCaptchaDialog() }
        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnRegister.setOnClickListener { toggleRegisterMode() }

        // Terms links
        binding.linkTerms.setOnClickListener { openUrl("${Config.WEB_BASE_URL}/terms-of-service.html") }
        binding.linkPrivacy.setOnClickListener { openUrl("${Config.WEB_BASE_URL}/privacy-policy.html") }
    }

    private fun openUrl(url: String) {
        try {
            // The catch turns a failed launch, such as no app able to open the link, into a toast
            // rather than a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            toast("无法打开链接")
        }
    }

    private fun setMode(isPassword: Boolean) {
        isPasswordMode = isPassword
        updateModeUI()
    }

    /**
     * Rows are shown or hidden from both flags. Register mode shows every field but hides the mode
     * toggle. Login mode shows either the password row or the SMS row and highlights the chosen
     * tab. The tab colours change only in login mode.
     */
    private fun updateModeUI() {
        val primary = getColor(R.color.primary_start)
        val secondary = getColor(R.color.text_secondary)

        if (isRegisterMode) {
            binding.modeToggleRow.visibility = View.GONE
            binding.smsRow.visibility = View.VISIBLE
            binding.passwordInput.visibility = View.VISIBLE
            binding.confirmPasswordInput.visibility = View.VISIBLE
            binding.nicknameInput.visibility = View.VISIBLE
            binding.termsRow.visibility = View.VISIBLE
        } else {
            binding.modeToggleRow.visibility = View.VISIBLE
            binding.confirmPasswordInput.visibility = View.GONE
            binding.nicknameInput.visibility = View.GONE
            binding.termsRow.visibility = View.GONE

            if (isPasswordMode) {
                binding.modePassword.setTextColor(primary)
                binding.modeSms.setTextColor(secondary)
                binding.passwordInput.visibility = View.VISIBLE
                binding.smsRow.visibility = View.GONE
            } else {
                binding.modePassword.setTextColor(secondary)
                binding.modeSms.setTextColor(primary)
                binding.passwordInput.visibility = View.GONE
                binding.smsRow.visibility = View.VISIBLE
            }
        }

        binding.btnLogin.text = if (isRegisterMode) "注册" else "登录"
        binding.btnRegister.text = if (isRegisterMode) "返回登录" else "注册"
    }

    private fun toggleRegisterMode() {
        isRegisterMode = !isRegisterMode
        updateModeUI()
        // Entering register mode resets isPasswordMode to true. For example, after using SMS
        // login, tapping register and then returning to login shows password login.
        if (isRegisterMode) setMode(true)
    }

    private fun showCaptchaDialog() {
        val phone = binding.phoneInput.text.toString().trim()
        // Only the length after trimming is checked, so any 11 characters pass, digits or not.
        if (phone.length != 11) {
            toast("请输入正确的手机号")
            return
        }

        // The button stays disabled while the captcha loads, so repeated taps cannot start
        // parallel requests.
        binding.btnGetSms.text = "加载中..."
        binding.btnGetSms.isEnabled = false

        lifecycleScope.launch {
            val response = ApiClient.getCaptcha()
            if (response.success && response.data != null) {
                currentCaptcha = response.data
                val dialogView = createCaptchaView(response.data.captchaSvg)
                // Finds the EditText by the android.R.id.edit id that createCaptchaView gives it.
                val input = dialogView.findViewById<EditText>(android.R.id.edit)
                // Set once the SMS request is sent; the dismiss that follows then leaves the button
                // to that request and its countdown.
                var sending = false

                AlertDialog.Builder(this@LoginActivity)
                    .setTitle("请输入验证码")
                    .setMessage("")
                    .setView(dialogView)
                    .setPositiveButton("确认") { _, _ ->
                        val captchaText = input?.text?.toString()?.trim()
                        // Returning here still lets the AlertDialog dismiss itself. Because
                        // sending is still false, the dismiss listener then re-enables the button.
                        if (captchaText.isNullOrEmpty()) {
                            toast("请输入验证码")
                            return@setPositiveButton
                        }
                        sending = true
                        sendSMSCodeWithCaptcha(phone, response.data.captchaId, captchaText)
                    }
                    .setNegativeButton("取消") { _, _ ->
                        binding.btnGetSms.text = "获取验证码"
                        binding.btnGetSms.isEnabled = true
                    }
                    .setOnDismissListener {
                        // This also covers closing the dialog by back press or outside touch,
                        // which skip both buttons.
                        if (!sending) {
                            binding.btnGetSms.text = "获取验证码"
                            binding.btnGetSms.isEnabled = true
                        }
                    }
                    .show()
            } else {
                // On any failure, the button gets its original label back and becomes clickable
                // again.
                toast("获取验证码失败: ${response.error}")
                binding.btnGetSms.text = "获取验证码"
                binding.btnGetSms.isEnabled = true
            }
        }
    }

    private fun createCaptchaView(svgContent: String): View {
        // Vertical container for the captcha image and its input
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp, so the spacing varies with screen density.
            setPadding(48, 40, 48, 16)
        }

        // Captcha image using WebView to render SVG
        val webView = WebView(this)
        // The server's SVG markup goes straight into the body. The CSS centres it and caps it at
        // 200 by 60 CSS pixels.
        val html = """
            <html><head><meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0">
            <style>body{margin:0;display:flex;justify-content:center;align-items:center;} svg{max-width:200px;max-height:60px;}</style>
            </head><body>$svgContent</body></html>
        """.trimIndent()

        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

        // The fixed height is 180 raw pixels.
        container.addView(webView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 180
        ))

        // Input
        val captchaInput = EditText(this).apply {
            id = android.R.id.edit
            hint = "请输入图中字符"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        container.addView(captchaInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        return container
    }

    private fun sendSMSCodeWithCaptcha(phone: String, captchaId: String, captchaText: String) {
        // Keeps the button disabled from the dialog's confirm until the send result arrives.
        binding.btnGetSms.isEnabled = false
        lifecycleScope.launch {
            val response = ApiClient.sendSMSCode(phone, captchaId, captchaText)
            if (response.success) {
                toast("验证码已发送")
                startCountDown()
            } else {
                toast("发送失败: ${response.error}")
                binding.btnGetSms.isEnabled = true
                binding.btnGetSms.text = "获取验证码"
            }
        }
    }

    private fun startCountDown() {
        binding.btnGetSms.isEnabled = false
        // Runs 60000 ms with a tick every 1000 ms. The label shows whole seconds left, so 59500 ms
        // left shows "59s".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                binding.btnGetSms.text = "${millisUntilFinished / 1000}s"
            }
            override fun onFinish() {
                // Only here, or after a failed send, does the user get another chance to request a
                // code.
                binding.btnGetSms.isEnabled = true
                binding.btnGetSms.text = "获取验证码"
            }
        }.start()
    }

    private fun doLogin() {
        val phone = binding.phoneInput.text.toString().trim()
        if (phone.length != 11) {
            toast("请输入正确的手机号")
            return
        }

        // The phone check above also applies to registration before the mode-specific checks.
        if (isRegisterMode) {
            doRegister(phone)
            return
        }

        if (isPasswordMode) {
            doPasswordLogin(phone)
        } else {
            doSMSLogin(phone)
        }
    }

    private fun doPasswordLogin(phone: String) {
        val password = binding.passwordInput.text.toString().trim()
        // The password is trimmed before this check and before sending, so leading and trailing
        // spaces never reach the server.
        if (password.length < 6) {
            toast("密码至少6位")
            return
        }

        setLoading(true)
        lifecycleScope.launch {
            val response = ApiClient.loginWithPassword(phone, password)
            handleLoginResponse(response)
        }
    }

    private fun doSMSLogin(phone: String) {
        val code = binding.smsCodeInput.text.toString().trim()
        // Only the length is checked; the server decides whether the code is valid.
        if (code.length != 6) {
            toast("请输入6位验证码")
            return
        }

        setLoading(true)
        lifecycleScope.launch {
            val response = ApiClient.loginWithSMS(phone, code)
            handleLoginResponse(response)
        }
    }

    private fun doRegister(phone: String) {
        val password = binding.passwordInput.text.toString().trim()
        val confirmPassword = binding.confirmPasswordInput.text.toString().trim()
        val nickname = binding.nicknameInput.text.toString().trim()
        val code = binding.smsCodeInput.text.toString().trim()

        // Checks run in order: terms, SMS code, nickname, password length, then confirmation. Only
        // the first failure is shown.
        if (!binding.cbAgreeTerms.isChecked) {
            toast("请阅读并同意服务条款")
            return
        }

        if (code.length != 6) {
            toast("请输入6位验证码")
            return
        }
        if (nickname.length < 2) {
            toast("昵称至少2个字符")
            return
        }
        if (password.length < 6) {
            toast("密码至少6位")
            return
        }
        // Both values were trimmed, so "abc123 " and "abc123" count as equal.
        if (password != confirmPassword) {
            toast("两次密码输入不一致")
            return
        }

        setLoading(true)
        lifecycleScope.launch {
            val response = ApiClient.register(phone, code, password, nickname)
            handleLoginResponse(response)
        }
    }

    private fun handleLoginResponse(response: LoginResponse) {
        // Loading is cleared first, so the button is restored on failure. On success the activity
        // finishes right afterwards anyway.
        setLoading(false)
        if (response.success && response.data != null) {
            // Argument order is phone, id, nickname, token, taken from the response's user and
            // token.
            UserManager.login(
                this,
                response.data.user.phone,
                response.data.user.id,
                response.data.user.nickname,
                response.data.token
            )
            // Runs only after the new login has been stored with UserManager.
            AuthEventBus.reset()
            toast("登录成功")
            goToMain()
        } else {
            // Falls back to a generic message when the response has no error text.
            toast(response.error ?: "登录失败")
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.btnLogin.isEnabled = !loading
        if (loading) {
            binding.btnLogin.text = "处理中..."
        } else {
            // The label is chosen from the current mode, matching what updateModeUI sets.
            binding.btnLogin.text = if (isRegisterMode) "注册" else "登录"
        }
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so pressing back in MainActivity does
        // not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from updating the binding after the activity is
        // gone.
        countDownTimer?.cancel()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
