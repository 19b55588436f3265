/*
 * Checks how MainActivity routes and switches tabs. A signed-out start hands off to LoginActivity
 * and finishes. A signed-in start shows the home fragment in `fragment_container`. The bottom
 * navigation and the home cards swap fragments in that container, except capture, which starts
 * CaptureActivity. Tab highlighting is checked through the nav labels' text colour: the active tab
 * uses `primary_start` and the others `text_secondary`.
 */
package cn.norbevia.mxjcamera

import android.content.Intent
import cn.norbevia.mxjcamera.auth.LoginActivity
import cn.norbevia.mxjcamera.fragment.AlbumFragment
import cn.norbevia.mxjcamera.fragment.CaptureActivity
import cn.norbevia.mxjcamera.fragment.HomeFragment
import cn.norbevia.mxjcamera.fragment.ProfileFragment
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * Reads the current text colour of a nav label, which is how the active tab is marked.
     */
    private fun navColor(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).currentTextColor

    @Test
    fun signedOutStartOpensLoginAndFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no user signed in, MainActivity's first started intent must target LoginActivity.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signedInShowsHomeAndNavigationSwitchesTabs() {
        // The session must exist before the activity is built, or MainActivity takes the
        // signed-out path from the previous test.
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val primary = activity.getColor(R.color.primary_start)
        val secondary = activity.getColor(R.color.text_secondary)
        // Fragment commits are asynchronous, so the test waits for the container to hold
        // HomeFragment before it checks colours.
        waitFor("home tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment }
        assertEquals(primary, navColor(activity, R.id.nav_home_text))
        assertEquals(secondary, navColor(activity, R.id.nav_album_text))

        activity.findViewById<android.view.View>(R.id.nav_album).performClick()
        waitFor("album tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is AlbumFragment }
        assertEquals(primary, navColor(activity, R.id.nav_album_text))
        assertEquals(secondary, navColor(activity, R.id.nav_home_text))

        activity.findViewById<android.view.View>(R.id.nav_settings).performClick()
        waitFor("settings tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ProfileFragment }
        assertEquals(primary, navColor(activity, R.id.nav_settings_text))

        activity.findViewById<android.view.View>(R.id.nav_capture).performClick()
        // Capture opens its own activity instead of a tab, so the highlight stays where it was and
        // the capture label keeps the secondary colour.
        assertEquals(CaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(secondary, navColor(activity, R.id.nav_capture_text))
    }

    @Test
    fun homeCardsOpenCaptureAndSwitchTabs() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // `card_capture` belongs to the home fragment's layout, so it can be found only after that
        // fragment has attached.
        waitFor("home tab") { activity.findViewById<android.view.View>(R.id.card_capture) != null }
        activity.findViewById<android.view.View>(R.id.card_capture).performClick()
        val started: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, started.component?.className)

        activity.findViewById<android.view.View>(R.id.card_album).performClick()
        waitFor("album tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is AlbumFragment }
        // Coming back to home rebuilds its layout, so the test waits again before it looks up
        // `card_settings`.
        activity.findViewById<android.view.View>(R.id.nav_home).performClick()
        waitFor("home tab") { activity.findViewById<android.view.View>(R.id.card_settings) != null }
        activity.findViewById<android.view.View>(R.id.card_settings).performClick()
        waitFor("settings tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ProfileFragment }
        // Reaching settings through the home card must also move the nav highlight to settings.
        assertEquals(activity.getColor(R.color.primary_start), navColor(activity, R.id.nav_settings_text))
    }
}
