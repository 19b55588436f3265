/*
 * Runs the profile screen. It shows the app version, the login state and the photo save-location
 * setting, and wires its controls to logout, account deletion, a mini program QR dialog, clearing
 * photos, legal pages and update checks. The binding is created in onCreateView and every handler
 * reads it. The save-location choice is stored in the shared preferences named by
 * Config.SETTINGS_KEY under "save_private" and mirrored in saveLocationPrivate; loadSettings
 * reloads both when the view is created and on each resume. Network and storage work runs in
 * lifecycleScope coroutines, and the update paths check isAdded before touching views.
 */
package cn.norbevia.mxjcamera.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import cn.norbevia.mxjcamera.BuildConfig
import cn.norbevia.mxjcamera.Config
import cn.norbevia.mxjcamera.R
import cn.norbevia.mxjcamera.auth.LoginActivity
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.databinding.FragmentProfileBinding
import cn.norbevia.mxjcamera.storage.Photo
import cn.norbevia.mxjcamera.storage.PhotoStorage
import cn.norbevia.mxjcamera.update.AppUpdateInfo
import cn.norbevia.mxjcamera.update.AppUpdateManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Beyond the save-location flag, the fragment keeps no user state of its own: login state is read
 * from UserManager on every UI refresh.
 */
class ProfileFragment : Fragment() {

    /**
     * Assigned in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     * Internal visibility lets other code in the module reach these views.
     */
    internal lateinit var binding: FragmentProfileBinding

    // 保存选项：true=私密保存, false=保存到相册
    private var saveLocationPrivate = true

    // 用于下载二维码等图片的客户端
    private val imageClient = OkHttpClient.Builder()
        .connectTimeout(Config.TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(Config.TIMEOUT, TimeUnit.SECONDS)
        .build()

    /**
     * Passing false leaves attaching to the fragment manager, which adds the returned root to
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Spaces pad both sides of the label, so a VERSION_NAME of 1.2.0 shows as "  v1.2.0  ".
        binding.versionText.text = "  v${BuildConfig.VERSION_NAME}  "

        // 加载保存位置设置
        loadSettings()

        binding.btnLogin.setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }

        // Logout needs confirmation; only the positive button clears the session through
        // UserManager.logout.
        binding.btnLogout.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("确认退出")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("退出") { _, _ ->
                    UserManager.logout(requireContext())
                    toast("已退出登录")
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task before
                    // the login screen opens, and finishing the host activity as well keeps back
                    // from returning to a logged-out profile.
                    val intent = Intent(requireContext(), LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    activity?.finish()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // 注销账号
        binding.btnDeleteAccount.setOnClickListener {
            // Deletion starts a two-step dialog: the typed confirmation first, then the password.
            showDeleteAccountStep1()
        }

        binding.saveLocationSection.setOnClickListener {
            showSaveLocationDialog()
        }

        binding.btnReconnect.setOnClickListener {
            startActivity(Intent(requireContext(), CaptureActivity::class.java))
        }

        binding.btnMiniprogram.setOnClickListener {
            showMiniProgramDialog()
        }

        binding.clearAllSection.setOnClickListener {
            confirmClearAllPhotos()
        }

        // 法律链接 — 跳转系统浏览器
        binding.linkTermsSetting.setOnClickListener {
            // Both legal pages are built on Config.WEB_BASE_URL and open outside the app through
            // openUrl.
            openUrl("${Config.WEB_BASE_URL}/terms-of-service.html")
        }
        binding.linkPrivacySetting.setOnClickListener {
            openUrl("${Config.WEB_BASE_URL}/privacy-policy.html")
        }

        // 检查更新
        binding.checkUpdateSection.setOnClickListener {
            checkUpdateManual()
        }
        // 启动静默检查（有更新时提示）
        lifecycleScope.launch {
            // This silent check runs on the main dispatcher and only updates the hint, never
            // showing a dialog. isAdded is rechecked because the fragment may have been detached
            // while the check was suspended.
            val info = AppUpdateManager.checkUpdate(requireContext())
            if (isAdded) updateUpdateHint(info)
        }
    }

    private fun updateUpdateHint(updateInfo: AppUpdateInfo?) {
        // A null result and a result that hasUpdate rejects both show the up-to-date text in the
        // tertiary color. Only an accepted update shows its latestVersionName in the accent color.
        if (!isAdded) return
        if (updateInfo != null && AppUpdateManager.hasUpdate(updateInfo)) {
            binding.updateHint.text = "新版本 v${updateInfo.latestVersionName}"
            binding.updateHint.setTextColor(requireContext().getColor(R.color.accent))
        } else {
            binding.updateHint.text = "已是最新"
            binding.updateHint.setTextColor(requireContext().getColor(R.color.text_tertiary))
        }
    }

    /**
     * Shows "检查中..." at once. When the check finishes it either opens the update dialog or toasts
     * that the app is current, and refreshes the hint in both cases.
     */
    private fun checkUpdateManual() {
        binding.updateHint.text = "检查中..."
        binding.updateHint.setTextColor(requireContext().getColor(R.color.text_tertiary))
        lifecycleScope.launch {
            val updateInfo = AppUpdateManager.checkUpdate(requireContext())
            if (!isAdded) return@launch
            if (updateInfo != null && AppUpdateManager.hasUpdate(updateInfo)) {
                updateUpdateHint(updateInfo)
                // The update dialog needs an AppCompatActivity. With any other host the hint still
                // changes, but no dialog appears.
                val activity = requireActivity() as? AppCompatActivity
                if (activity != null) {
                    // The isForceUpdate result is passed along with the info, so the dialog gets
                    // both the version data and the force flag.
                    AppUpdateManager.showUpdateDialog(
                        activity, updateInfo,
                        AppUpdateManager.isForceUpdate(updateInfo)
                    )
                }
            } else {
                updateUpdateHint(updateInfo)
                toast("已是最新版本")
            }
        }
    }

    private fun openUrl(url: String) {
        // Any failure to start the ACTION_VIEW intent, such as no app that can handle the URL, is
        // caught and turned into a toast.
        try {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            toast("无法打开链接")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // imageClient is a fragment field and outlives the view, so its pooled connections and
        // dispatcher executor are released here at view teardown.
        imageClient.connectionPool.evictAll()
        imageClient.dispatcher.executorService.shutdown()
    }

    /**
     * Runs on every resume, so a login completed in LoginActivity or a setting changed elsewhere
     * shows when the user comes back. User info is fetched only when a user is logged in.
     */
    override fun onResume() {
        super.onResume()
        loadSettings()
        updateLoginUI()
        if (UserManager.isLoggedIn(requireContext())) {
            Log.d(PROFILE_TAG, "User is logged in, fetching user info")
            fetchUserInfo()
        }
    }

    private fun loadSettings() {
        val prefs = requireContext().getSharedPreferences(Config.SETTINGS_KEY, Context.MODE_PRIVATE)
        // A missing key defaults to true, so a fresh install saves privately until the user
        // chooses otherwise.
        saveLocationPrivate = prefs.getBoolean("save_private", true)
        updateSaveLocationText()
    }

    private fun saveSetting(key: String, value: Boolean) {
        val prefs = requireContext().getSharedPreferences(Config.SETTINGS_KEY, Context.MODE_PRIVATE)
        // apply() writes asynchronously and does not touch saveLocationPrivate. The caller must
        // update the field and the text itself, as the confirm handler does.
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun showSaveLocationDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_save_location, null)
        val radioPrivate = dialogView.findViewById<android.widget.RadioButton>(R.id.radio_private)
        val radioAlbum = dialogView.findViewById<android.widget.RadioButton>(R.id.radio_album)
        val cardPrivate = dialogView.findViewById<View>(R.id.card_private)
        val cardAlbum = dialogView.findViewById<View>(R.id.card_album)
        val descPrivate = dialogView.findViewById<TextView>(R.id.desc_private)
        val descAlbum = dialogView.findViewById<TextView>(R.id.desc_album)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btn_confirm)

        // The radios start from the in-memory flag, which loadSettings keeps in step with the
        // stored preference.
        radioPrivate.isChecked = saveLocationPrivate
        radioAlbum.isChecked = !saveLocationPrivate

        descPrivate.text = "• 照片保存在应用私有目录\n• 其他应用无法访问这些照片\n• 删除应用后照片会一起删除\n• 更加私密安全，适合敏感照片\n• 需通过本应用查看和管理照片"
        descAlbum.text = "• 照片保存到系统相册目录\n• 可在手机相册应用中查看\n• 删除应用后照片仍然保留\n• 方便分享给其他应用\n• 可能被其他应用扫描到"

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        // Each card sets both radios explicitly, so exactly one stays checked whichever card is
        // tapped.
        cardPrivate.setOnClickListener {
            radioPrivate.isChecked = true
            radioAlbum.isChecked = false
        }
        cardAlbum.setOnClickListener {
            radioPrivate.isChecked = false
            radioAlbum.isChecked = true
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            val newPrivate = radioPrivate.isChecked
            // Nothing is written and no toast appears when the choice is unchanged. For example,
            // private confirmed as private just closes the dialog.
            if (newPrivate != saveLocationPrivate) {
                saveLocationPrivate = newPrivate
                saveSetting("save_private", newPrivate)
                updateSaveLocationText()
                toast(if (newPrivate) "已切换为私密保存" else "已切换为保存到相册")
            }
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun updateSaveLocationText() {
        // The label and its color both follow the flag: primary_start for private, text_secondary
        // for the album.
        binding.saveLocationText.text = if (saveLocationPrivate) "私密保存" else "保存到相册"
        binding.saveLocationText.setTextColor(
            if (saveLocationPrivate) requireContext().getColor(R.color.primary_start)
            else requireContext().getColor(R.color.text_secondary)
        )
    }

    private fun updateLoginUI() {
        // Visibility of the logged-in and logged-out groups, plus the logout and delete buttons,
        // is switched as a set so the two states never show together.
        val isLoggedIn = UserManager.isLoggedIn(requireContext())
        Log.d(PROFILE_TAG, "updateLoginUI: isLoggedIn=$isLoggedIn")

        if (isLoggedIn) {
            binding.notLoggedIn.visibility = View.GONE
            binding.loggedIn.visibility = View.VISIBLE
            binding.btnLogout.visibility = View.VISIBLE
            binding.btnDeleteAccount.visibility = View.VISIBLE

            val phone = UserManager.getMaskedPhone(requireContext())
            binding.userPhone.text = phone
            // "加载中..." placeholders stay until fetched info replaces them. The nickname uses a
            // stored value when UserManager has one.
            binding.userNickname.text = UserManager.getUserNickname(requireContext()) ?: "加载中..."
            binding.userCreated.text = "加载中..."
            binding.userWechatStatus.text = "加载中..."
        } else {
            binding.notLoggedIn.visibility = View.VISIBLE
            binding.loggedIn.visibility = View.GONE
            binding.btnLogout.visibility = View.GONE
            binding.btnDeleteAccount.visibility = View.GONE
        }
    }

    private fun fetchUserInfo() {
        // The token is read on the main thread before launching. A null token ends the coroutine
        // without calling loadUserInfo.
        val token = UserManager.getToken(requireContext())
        lifecycleScope.launch(Dispatchers.IO) {
            loadUserInfo(token ?: return@launch)
        }
    }

    internal fun showInfoLoadError(hint: String) {
        // Only fields still showing the exact placeholder become "-", so values that already
        // loaded are kept.
        if (binding.userNickname.text == "加载中...") binding.userNickname.text = "-"
        if (binding.userCreated.text == "加载中...") binding.userCreated.text = "-"
        // Hints containing 登录 or 账号 produce no toast; every other hint is toasted.
        if (!hint.contains("登录") && !hint.contains("账号")) {
            toast(hint)
        }
    }

    // ========== 小程序链接 ==========

    private fun showMiniProgramDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_miniprogram, null)
        val qrcodeImage = dialogView.findViewById<ImageView>(R.id.qrcode_image)
        val phoneHint = dialogView.findViewById<TextView>(R.id.phone_hint)
        val btnSaveQrcode = dialogView.findViewById<TextView>(R.id.btn_save_qrcode)

        val maskedPhone = UserManager.getMaskedPhone(requireContext())
        // The hint embeds the masked phone from UserManager, the same value the profile header
        // shows.
        phoneHint.text = "请使用此手机号 $maskedPhone 绑定的微信扫码登录小程序，否则数据无法同步！"

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setPositiveButton("我知道了", null)
            .create()

        // The dialog is shown before the QR code loads, so it opens immediately and the image
        // arrives later.
        dialog.show()

        // The fetch runs on IO. Its result, which may be null, goes to showMiniProgramBitmap on
        // the main thread together with the image view and the save button.
        lifecycleScope.launch(Dispatchers.IO) {
            val bitmap = loadQRCodeImage()
            withContext(Dispatchers.Main) {
                showMiniProgramBitmap(bitmap, qrcodeImage, btnSaveQrcode)
            }
        }

        btnSaveQrcode.setOnClickListener {
            // The bitmap is read back from the ImageView tag. A missing tag, or a tag that is not
            // a Bitmap, stops the save with a toast.
            val bitmap = (qrcodeImage.tag as? Bitmap)
            if (bitmap == null) {
                toast("小程序码尚未加载完成")
                return@setOnClickListener
            }
            // The button is disabled and relabeled before the IO save starts, so repeated taps
            // cannot start parallel saves. saveMiniProgramBitmap receives the button.
            btnSaveQrcode.isEnabled = false
            btnSaveQrcode.text = "保存中..."
            lifecycleScope.launch(Dispatchers.IO) {
                saveMiniProgramBitmap(bitmap, btnSaveQrcode)
            }
        }
    }

    /** 将 Bitmap 保存到系统相册（MediaStore Pictures 目录，成功返回 true） */
    internal fun saveBitmapToGallery(bitmap: Bitmap): Boolean {
        // Returns true only when the MediaStore insert yields a uri and an output stream opens. A
        // null uri or stream gives false, and any exception is logged and gives false.
        return try {
            val contentResolver = requireContext().contentResolver
            // The millisecond timestamp keeps names distinct, for example
            // mxj_miniprogram_1700000000000.jpg.
            val fileName = "mxj_miniprogram_${System.currentTimeMillis()}.jpg"
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android Q, where it places the file under
                // Pictures/MxjCamera. Older versions insert without a path value.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MxjCamera")
                }
            }

            val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                contentResolver.insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
            } else {
                contentResolver.insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
            }

            uri?.let {
                // use closes the stream after compressing, even if compress throws. The JPEG
                // quality is 95 on the 0–100 scale.
                contentResolver.openOutputStream(it)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                    true
                }
            } ?: false
        } catch (e: Exception) {
            Log.e(PROFILE_TAG, "saveBitmapToGallery failed", e)
            false
        }
    }

    private fun confirmClearAllPhotos() {
        // Reads the current user's photos on IO, then passes the list to the confirmClearAllPhotos
        // overload on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val photos = PhotoStorage.getPhotosForCurrentUser(requireContext())
            withContext(Dispatchers.Main) {
                confirmClearAllPhotos(photos)
            }
        }
    }

    private suspend fun loadQRCodeImage(): Bitmap? = withContext(Dispatchers.IO) {
        // Returns null for a non-success status, a missing body, bytes BitmapFactory cannot
        // decode, or any thrown exception.
        try {
            val request = Request.Builder()
                .url(Config.MINIPROGRAM_QRCODE_URL)
                .build()
            // use closes the response, and with it the connection, on every path.
            imageClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // decodeStream reads straight from the response body, so decoding must finish
                    // inside use, before the response closes.
                    response.body?.byteStream()?.let { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } else null
            }
        } catch (e: Exception) {
            Log.e(PROFILE_TAG, "loadQRCodeImage failed", e)
            null
        }
    }

    // ========== 注销账号 ==========

    private fun showDeleteAccountStep1() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_account, null)
        val step1 = dialogView.findViewById<View>(R.id.step1_container)
        val step2 = dialogView.findViewById<View>(R.id.step2_container)
        val etConfirmation = dialogView.findViewById<EditText>(R.id.et_confirmation)
        val etPassword = dialogView.findViewById<EditText>(R.id.et_password)
        val btnNext = dialogView.findViewById<View>(R.id.btn_next)
        val btnBack = dialogView.findViewById<View>(R.id.btn_back)
        val btnConfirm = dialogView.findViewById<View>(R.id.btn_confirm_delete)
        val progress = dialogView.findViewById<View>(R.id.progress_loading)
        val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
        val btnClose = dialogView.findViewById<View>(R.id.btn_close)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        btnClose.setOnClickListener { dialog.dismiss() }

        // Step one accepts only the exact uppercase DELETE after trimming. For example, " DELETE "
        // passes, while "delete" shows the error and stays on step one.
        btnNext.setOnClickListener {
            tvError.visibility = View.GONE
            val confirmation = etConfirmation.text.toString().trim()
            if (confirmation != "DELETE") {
                tvError.text = "请输入大写 DELETE 以确认"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            step1.visibility = View.GONE
            step2.visibility = View.VISIBLE
            etPassword.requestFocus()
        }

        // Going back only swaps the containers, so the text already typed in both fields is kept.
        btnBack.setOnClickListener {
            tvError.visibility = View.GONE
            step2.visibility = View.GONE
            step1.visibility = View.VISIBLE
        }

        btnConfirm.setOnClickListener {
            tvError.visibility = View.GONE
            // The password is trimmed. An empty result shows the error and sends nothing.
            val password = etPassword.text.toString().trim()
            if (password.isEmpty()) {
                tvError.text = "请输入密码"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The confirmation is passed as the literal "DELETE", because step one only lets the
            // user reach this button with that exact text.
            performDeleteAccount(dialog, password, "DELETE", btnConfirm, progress, tvError)
        }

        dialog.show()
    }

    private fun performDeleteAccount(
        dialog: AlertDialog, password: String, confirmation: String,
        btnConfirm: View, progress: View, tvError: TextView
    ) {
        // The confirm button is disabled and dimmed, and progress is shown, before the request, so
        // it cannot be sent twice. deleteAccountRequest receives these views along with the
        // dialog.
        btnConfirm.isEnabled = false
        btnConfirm.alpha = 0.6f
        progress.visibility = View.VISIBLE

        // This launch uses lifecycleScope's main dispatcher, so deleteAccountRequest starts on the
        // main thread.
        lifecycleScope.launch {
            deleteAccountRequest(password, confirmation, btnConfirm, progress, tvError, dialog)
        }
    }

    /**
     * requireContext throws once the fragment is detached, which is why the update paths check
     * isAdded before reaching this.
     */
    internal fun toast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
