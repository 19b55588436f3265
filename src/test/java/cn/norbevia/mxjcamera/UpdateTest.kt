/*
 * Robolectric tests of the in-app update flow against BackendServer. publish sets the release the
 * server reports from its version check, startMain launches MainActivity and lets its background
 * check run, and updateDialog finds a showing dialog that has the update-now button. The tests
 * cover the start-up dialog and the settings hint, skipping a version with the later button,
 * forced updates that cannot be skipped, the download and installer intent, and no dialog when
 * nothing is newer or the backend is unreachable.
 */
package cn.norbevia.mxjcamera

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {

    private fun publish(code: Int, force: Boolean = false) {
        // The versionName is built as "1.$code", so publish(7) gives "1.7", which the dialog and
        // the hint show as "v1.7". Every package is 50,000 bytes long, which the download test
        // checks.
        server.release = BackendServer.Release(code, "1.$code", "修复若干问题", force, 50_000)
    }

    private fun startMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fixed 300 ms sleep gives background threads time to answer before the looper is idled.
        // It is not a guarantee, so tests still wait with waitFor.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * takeIf drops dismissed dialogs and dialogs of other kinds, so null means no update dialog is
     * showing.
     */
    private fun updateDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.btn_update_now) != null }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsNewVersionAndManualCheckOpensTheDialog() {
        signIn()
        publish(7)
        val activity = startMain()
        waitFor("start-up dialog") { updateDialog() != null }
        updateDialog()!!.dismiss()
        activity.findViewById<View>(R.id.nav_settings).performClick()
        val hint = { activity.findViewById<TextView>(R.id.update_hint)?.text?.toString() }
        waitFor("update hint") { hint() == "新版本 v1.7" }

        activity.findViewById<View>(R.id.check_update_section).performClick()
        waitFor("update dialog") { updateDialog() != null }
        assertEquals("v1.7", updateDialog()!!.text(R.id.tv_update_version))
        assertEquals("修复若干问题", updateDialog()!!.text(R.id.tv_update_log))
    }

    @Test
    fun laterSkipsThatVersionButAForcedUpdateCannotBeSkipped() {
        signIn()
        publish(7)
        startMain()
        waitFor("dialog") { updateDialog() != null }
        updateDialog()!!.findViewById<View>(R.id.btn_update_later).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(updateDialog())

        // Clears Robolectric's record of dialogs, so getLatestDialog cannot return the one
        // dismissed above.
        ShadowDialog.reset()
        startMain()
        // The test expects no dialog, so there is no condition to poll for. It waits a fixed 500
        // ms and idles to let the version check finish before asserting absence.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(updateDialog())

        // The version code is still 7, the one skipped above. Only the force flag changes, and
        // that must be enough to show the dialog again, with no later button and no way to cancel
        // it.
        publish(7, force = true)
        startMain()
        waitFor("forced dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_update_later).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun updateNowDownloadsAndStartsTheInstallerAndAForcedDialogCanStartItAgain() {
        signIn()
        publish(8, force = true)
        val activity = startMain()
        waitFor("dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        dialog.findViewById<View>(R.id.btn_update_now).performClick()
        var install: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps it in install
        // while the loop polls.
        waitFor("installer") { shadowOf(activity).nextStartedActivity?.also { install = it } != null }
        waitFor("100%") { dialog.text(R.id.tv_update_percent) == "100%" }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("cn.norbevia.mxjcamera.fileprovider", install!!.data!!.authority)
        val bytes = context.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() }
        assertEquals(50_000, bytes.size)
        // packageBytes fills the 50,000 bytes by repeating "MXJ camera update package 1.8 (8)\n",
        // so the first 40 bytes begin with that line.
        assertTrue(String(bytes, 0, 40).startsWith("MXJ camera update package 1.8"))
        // A forced dialog stays open with its button enabled after the download, so the installer
        // can be started again.
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<View>(R.id.btn_update_now).isEnabled)
    }

    @Test
    fun noNewerVersionOrNoBackendShowsNoDialog() {
        signIn()
        val activity = startMain()
        activity.findViewById<View>(R.id.nav_settings).performClick()
        waitFor("hint") { activity.findViewById<TextView>(R.id.update_hint)?.text?.toString() == "已是最新" }
        activity.findViewById<View>(R.id.check_update_section).performClick()
        waitFor("toast") { lastToast() == "已是最新版本" }
        assertNull(updateDialog())

        // Version 9 is published but the server address points at a closed port, so the check
        // fails. The settings hint must then read the same as when no newer version exists, and no
        // dialog may appear.
        publish(9)
        backendDown {
            val again = startMain()
            again.findViewById<View>(R.id.nav_settings).performClick()
            waitFor("hint") { again.findViewById<TextView>(R.id.update_hint)?.text?.toString() == "已是最新" }
            assertNull(updateDialog())
        }
    }
}
