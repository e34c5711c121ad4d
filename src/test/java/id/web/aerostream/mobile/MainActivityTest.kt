/*
 * Robolectric UI tests that launch MainActivity and drive CameraScreen through Compose test
 * actions. Each launch first points discovery at the local machine and the update check at a local
 * port. The tests cover manual IP persistence, the keep-screen-on flag, picture-in-picture,
 * profile saving, refused starts and the tally overlay.
 */
package id.web.aerostream.mobile

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import id.web.aerostream.mobile.network.ConnectionProfile
import id.web.aerostream.mobile.network.ProfileManager
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("AeroStreamPrefs", Context.MODE_PRIVATE)

    private fun launch(manualIp: String? = null): ActivityScenario<MainActivity> {
        // commit makes the values visible before launch. A null manualIp removes the key, so no
        // earlier value leaks into the test.
        prefs.edit().putString("discoveryAddress", "127.0.0.1").putString("updateUrl", "http://127.0.0.1:1/")
            .putString("manualIp", manualIp).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Scrolls first, since the control may sit below the visible part of the panel.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Idles the main looper on each poll so posted toasts are shown before the text is compared.
     */
    private fun waitForToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun manualIpIsSavedRestoredAndScreenStaysOn() {
        val scenario = launch()
        compose.onNodeWithText("Mencari server...").assertExists()
        type("IP Manual", "127.0.0.1")
        // Typing alone saves the IP to the manualIp preference.
        assertEquals("127.0.0.1", prefs.getString("manualIp", null))
        scenario.recreate()
        // After recreation, the restored manual IP is shown as the server.
        compose.onNodeWithText("Server: 127.0.0.1").assertExists()
        lateinit var activity: MainActivity
        scenario.onActivity {
            activity = it
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            // Leaving as a user must switch the activity into picture-in-picture.
            InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it)
            assertTrue(it.isInPictureInPictureMode)
        }
        scenario.close()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun addedProfileIsSavedAndListedAfterRecreate() {
        val scenario = launch()
        click("Tambah Profil")
        type("Nama", "Studio")
        // SRT is picked after the name is typed. The name survives the switch, and the SRT-only
        // fields appear.
        click("SRT")
        type("URL", "srt://127.0.0.1:9000")
        type("Stream ID", "cam1")
        click("Listener")
        click("Simpan Profil")
        val saved = ProfileManager.getProfiles(context).single()
        // Choosing Listener must save mode Listener with srtCaller false.
        assertEquals(listOf("Studio", "SRT", "srt://127.0.0.1:9000", "cam1", "Listener", false),
            listOf(saved.name, saved.type, saved.url, saved.srtStreamId, saved.srtMode, saved.srtCaller))
        scenario.recreate()
        compose.onNodeWithText("Studio (SRT)").assertExists()
    }

    @Test
    fun srtStartIsRefusedWithoutHybridProLicense() {
        // Saved before launch because the screen reads the profile list only when it first
        // composes.
        ProfileManager.saveProfiles(context, listOf(ConnectionProfile(name = "Remote", type = "SRT", url = "srt://127.0.0.1:9000")))
        launch()
        click("Remote (SRT)")
        click("MULAI SIARAN")
        waitForToast("Akses Ditolak! Butuh Lisensi Hybrid Pro untuk Tailscale/Remote.")
        compose.onNodeWithText("MULAI SIARAN").assertExists()
    }

    @Test
    fun startWithoutServerOrProfileStartsNothing() {
        launch()
        click("MULAI SIARAN")
        // With no manual IP, no responding discovery server and no profile, the start has no URL.
        waitForToast("Server belum ditemukan dan tidak ada profil dipilih")
        compose.onNodeWithText("MULAI SIARAN").assertExists()
    }

    @Test
    fun tallyFrameFollowsServerUntilTheSocketIsDropped() {
        val server = MockWebServer()
        var socket: WebSocket? = null
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        // Port 3000 is where WebSocketClient connects for the given IP.
        server.start(3000)
        launch("127.0.0.1")
        for (live in listOf(true, false, true)) {
            // Retries until the server side has opened and queued the message.
            compose.waitUntil(10_000) { socket?.send("""{"type":"tally","live":$live}""") == true }
            // Waits until the LIVE label's presence matches the value just sent: shown for true,
            // gone for false.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("LIVE").fetchSemanticsNodes().isNotEmpty() == live }
        }
        // An empty manual IP and no discovered server: the socket is dropped and the tally goes off.
        compose.onNodeWithText("IP Manual").performTextClearance()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("LIVE").fetchSemanticsNodes().isEmpty() }
        server.shutdown()
    }
}
