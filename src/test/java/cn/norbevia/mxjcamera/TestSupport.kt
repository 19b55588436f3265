/*
 * Base class for the Robolectric tests. Before each test it starts a BackendServer on loopback,
 * points the app at it through the mxj.server system property, grants notification permission and
 * gives the active network the internet capability. After each test it stops the server and clears
 * the process-wide state one test could leave for the next: the ApiClient token, the auth-invalid
 * callback, FileProvider's root cache and the PhotoDatabase singleton. signIn, waitFor and
 * backendDown depend on startBackend having run first, since server is lateinit.
 */
package cn.norbevia.mxjcamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.core.content.FileProvider
import cn.norbevia.mxjcamera.auth.UserManager
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.network.AuthEventBus
import cn.norbevia.mxjcamera.storage.PhotoDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/** Starts the backend stand-in on loopback for each test and resets the app's process-wide state after it. */
abstract class AppTest {
    lateinit var server: BackendServer
    /**
     * Read from RuntimeEnvironment on every access rather than stored in a field.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        server = BackendServer().start()
        // This is set after start() so that baseUrl carries the port the system bound. backendDown
        // swaps this same property and then restores it from baseUrl.
        System.setProperty("mxj.server", server.baseUrl)
        // Notifications were allowed before, so MainActivity asks for no permission.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The device is online: its active network carries the internet capability.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The capability is registered for cm.activeNetwork, which is the network the app sees
        // when it asks for the active one.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun resetApp() {
        server.stop()
        // ApiClient and AuthEventBus keep process-wide state, so a token or callback left here
        // would reach the next test.
        ApiClient.token = null
        AuthEventBus.setOnAuthInvalid {}
        // FileProvider caches its roots by authority, and each test has an app folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Closes the database opened in this test, if any, then nulls the static field through
        // reflection so that no instance survives into the next test.
        PhotoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
            (field.get(null) as PhotoDatabase?)?.close()
            field.set(null, null)
        }
    }

    /** Signs up on the backend and logs in through ApiClient, as LoginActivity does. */
    fun signIn(phone: String = "13812345678", password: String = "secret1"): String {
        // addUser replaces any user with the same phone and gives it a new id. Signing in twice
        // with one phone therefore leaves the first token pointing at an id the server no longer
        // resolves.
        server.addUser(phone, password, "小明")
        val response = runBlocking { ApiClient.loginWithPassword(phone, password) }
        // The !! makes the test fail at once when the login response carries no data.
        val data = response.data!!
        UserManager.login(context, data.user.phone, data.user.id, data.user.nickname, data.token)
        return data.token
    }

    /** Runs the main looper until [condition] holds, while background work goes on. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Each round idles the main looper, checks the condition and then sleeps 10 ms, so
        // background threads can post results in between. The assertion after the loop checks once
        // more, so a condition met right at the deadline still passes. With timeoutMs 0, only that
        // final check decides.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** Runs [block] while the backend can't be reached (its address points at a closed port). */
    inline fun <T> backendDown(block: () -> T): T {
        // The finally block restores the property from server.baseUrl even when block throws.
        // Because the function is inline, block may also return from the calling function.
        System.setProperty("mxj.server", "http://127.0.0.1:9")
        try {
            return block()
        } finally {
            System.setProperty("mxj.server", server.baseUrl)
        }
    }

    /**
     * Text of the most recent toast shown during this test, or null if none was shown.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
