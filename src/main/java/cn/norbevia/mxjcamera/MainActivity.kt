/*
 * Serves as the host screen after login. Users who are not logged in go to the login screen at
 * once. Otherwise it restores the token, asks for notification permission on newer Android
 * versions, and swaps tab fragments into one container from a bottom bar. The selected tab index
 * is shared by showFragment, updateNavHighlight and the saved-state bundle, so the highlight stays
 * in step with the restored fragment. Two lifecycle-scoped coroutines run a cloud delete sync and
 * an update check, and an AuthEventBus callback sends the user back to login when auth becomes
 * invalid.
 */
package cn.norbevia.mxjcamera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cn.norbevia.mxjcamera.auth.LoginActivity
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.databinding.ActivityMainBinding
import cn.norbevia.mxjcamera.fragment.AlbumFragment
import cn.norbevia.mxjcamera.fragment.CaptureActivity
import cn.norbevia.mxjcamera.fragment.HomeFragment
import cn.norbevia.mxjcamera.fragment.ProfileFragment
import cn.norbevia.mxjcamera.network.AuthEventBus
import cn.norbevia.mxjcamera.storage.CloudDeleteSync
import cn.norbevia.mxjcamera.update.AppUpdateManager
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Holds 0 for home, 2 for album or 3 for profile; capture opens an activity, so index 1 is
     * never set by the bar.
     */
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return comes before binding is inflated, so a logged-out start finishes without
        // building any UI or touching the uninitialized binding.
        if (!UserManager.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        UserManager.initToken(this)

        // Notification permission is a runtime permission only from API 33, so older versions skip
        // the request; the screen is built whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                100
            )
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On recreation the FragmentManager restores the current fragment itself, so replacing it
        // here would reset the tab; only its highlight is applied again.
        if (savedInstanceState == null) {
            showFragment(0)
        } else {
            currentTab = savedInstanceState.getInt("current_tab")
            updateNavHighlight(currentTab)
        }

        binding.navHome.setOnClickListener { showFragment(0) }
        // Capture opens a separate activity rather than a tab, so currentTab, the highlight and
        // the shown fragment stay as they were.
        binding.navCapture.setOnClickListener {
            startActivity(Intent(this, CaptureActivity::class.java))
        }
        binding.navAlbum.setOnClickListener { showFragment(2) }
        binding.navSettings.setOnClickListener { showFragment(3) }

        // Both coroutines belong to the activity's lifecycle scope and are cancelled when it is
        // destroyed.
        lifecycleScope.launch {
            CloudDeleteSync.sync(this@MainActivity)
        }

        // 检查更新
        lifecycleScope.launch {
            val updateInfo = AppUpdateManager.checkUpdate(this@MainActivity)
            if (updateInfo != null && AppUpdateManager.hasUpdate(updateInfo)) {
                val isForce = AppUpdateManager.isForceUpdate(updateInfo)
                // A forced update shows the dialog even if the user skipped that version code; an
                // optional update respects the skip.
                if (isForce || !AppUpdateManager.isSkipped(updateInfo.latestVersionCode)) {
                    AppUpdateManager.showUpdateDialog(this@MainActivity, updateInfo, isForce)
                }
            }
        }

        AuthEventBus.setOnAuthInvalid { reason ->
            runOnUiThread {
                Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
                UserManager.logout(this)
                AuthEventBus.reset()
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the task, so Back cannot return to this screen
                // after logout.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_tab", currentTab)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Replacing the callback with an empty lambda stops a later auth event from acting on this
        // destroyed activity.
        AuthEventBus.setOnAuthInvalid {}
    }

    private fun showFragment(index: Int) {
        currentTab = index
        updateNavHighlight(index)
        val frag: Fragment = when (index) {
            0 -> HomeFragment()
            2 -> AlbumFragment()
            // Any other index shows HomeFragment, while currentTab keeps the given value; for
            // example, 1 highlights no tab.
            3 -> ProfileFragment()
            else -> HomeFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, frag)
            .commit()
    }

    /**
     * Public entry to showFragment for callers outside this class; it behaves like tapping the
     * matching bar item.
     */
    fun switchTab(index: Int) {
        showFragment(index)
    }

    private fun updateNavHighlight(index: Int) {
        val primary = getColor(R.color.primary_start)
        val secondary = getColor(R.color.text_secondary)

        binding.navHomeIcon.setColorFilter(if (index == 0) primary else secondary)
        binding.navHomeText.setTextColor(if (index == 0) primary else secondary)
        // The capture item is never a selected tab, so it always uses the secondary colour.
        binding.navCaptureIcon.setColorFilter(secondary)
        binding.navCaptureText.setTextColor(secondary)
        binding.navAlbumIcon.setColorFilter(if (index == 2) primary else secondary)
        binding.navAlbumText.setTextColor(if (index == 2) primary else secondary)
        binding.navSettingsIcon.setColorFilter(if (index == 3) primary else secondary)
        binding.navSettingsText.setTextColor(if (index == 3) primary else secondary)
    }
}
