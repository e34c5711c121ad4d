/*
 * Robolectric tests for the network helpers: LicenseChecker against a local HTTP server,
 * ProfileManager storage including broken data, DiscoveryManager's UDP probing and AutoUpdater's
 * version comparison. They share AeroStreamPrefs, which points discovery and updates at local
 * addresses.
 */
package id.web.aerostream.mobile

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import id.web.aerostream.mobile.network.ConnectionProfile
import id.web.aerostream.mobile.network.DiscoveryManager
import id.web.aerostream.mobile.network.LicenseChecker
import id.web.aerostream.mobile.network.ProfileManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val app = shadowOf(context)
    private val prefs = context.getSharedPreferences("AeroStreamPrefs", Context.MODE_PRIVATE)

    @Test
    fun licenseRefusesEverythingButHybridPro() = runBlocking {
        val server = MockWebServer()
        // Two refusals follow: a free tier inside licenseInfo, then hybrid_pro placed at the top
        // level instead of inside licenseInfo.
        server.enqueue(MockResponse().setBody("""{"licenseInfo":{"tier":"free"}}"""))
        server.enqueue(MockResponse().setBody("""{"tier":"hybrid_pro"}"""))
        server.start(3000)
        // Port 3000 is where the checker looks for the given IP, and the first request goes to
        // /api/settings.
        repeat(2) { assertFalse(LicenseChecker().checkHybridProLicense("127.0.0.1")) }
        assertEquals("/api/settings", server.takeRequest().path)
        server.shutdown()
        // With the server down, the check also returns false instead of throwing.
        assertFalse(LicenseChecker().checkHybridProLicense("127.0.0.1"))
    }

    @Test
    fun profilesRoundTripWithDefaultsAndSurviveBrokenJson() {
        val srt = ConnectionProfile(name = "SRT", type = "SRT", url = "srt://127.0.0.1:9000", srtCaller = false,
            srtLatency = 200, srtStreamId = "cam1", srtPassphrase = "rahasia123", srtPbkeylen = 32, srtMode = "Listener")
        ProfileManager.saveProfiles(context, listOf(srt))
        assertEquals(listOf(srt), ProfileManager.getProfiles(context))
        val stored = context.getSharedPreferences("AeroStreamProfiles", Context.MODE_PRIVATE)
        stored.edit().putString("profiles_json", """[{"id":"1"}]""").commit()
        // A profile with only an id gets name Unnamed, type RTMP and an empty url, with the rest
        // at their constructor defaults.
        assertEquals(listOf(ConnectionProfile("1", "Unnamed", "RTMP", "")), ProfileManager.getProfiles(context))
        stored.edit().putString("profiles_json", "{rusak").commit()
        // Unparseable JSON yields an empty list rather than an exception.
        assertEquals(emptyList<ConnectionProfile>(), ProfileManager.getProfiles(context))
    }

    @Test
    fun udpFallbackFindsOnlyAnAeroStreamServer() {
        prefs.edit().putString("discoveryAddress", "127.0.0.1").commit()
        var answer = "BUKAN_SERVER"
        var pings = 0
        val responder = DatagramSocket(8888, InetAddress.getByName("127.0.0.1"))
        Thread {
            val packet = DatagramPacket(ByteArray(64), 64)
            // Closing the socket makes receive throw. The exception is swallowed and the loop ends
            // on isClosed.
            while (!responder.isClosed) try {
                responder.receive(packet)
                pings++
                responder.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress))
            } catch (e: Exception) {}
        }.start()
        val discovery = DiscoveryManager(context)
        discovery.startDiscovery()
        // At least two pings with a wrong reply show that discovery keeps probing and ignores
        // other answers.
        waitFor { pings >= 2 }
        assertNull(discovery.discoveredIp.value)
        discovery.stopDiscovery()
        answer = "AEROSTREAM_SERVER"
        // For three seconds after stopDiscovery the right answer is available but still not picked
        // up, so stopping ends the probing.
        Thread.sleep(3000)
        assertNull(discovery.discoveredIp.value)
        discovery.startDiscovery()
        waitFor { discovery.discoveredIp.value == "127.0.0.1" }
        discovery.stopDiscovery()
        responder.close()
    }

    @Test
    fun autoUpdaterOpensOnlyANewerVersion() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"versionCode":2,"url":"http://127.0.0.1/app.apk"}"""))
        server.enqueue(MockResponse().setBody("""{"versionCode":1,"url":"http://127.0.0.1/app.apk"}"""))
        // Two queued descriptors: versionCode 2 must open its url, and versionCode 1 must not.
        prefs.edit().putString("updateUrl", server.url("/update.json").toString()).commit()
        AutoUpdater(context).checkForUpdates()
        var opened: Intent? = null
        waitFor { app.nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/app.apk", opened!!.action to opened!!.dataString)
        AutoUpdater(context).checkForUpdates()
        waitFor { server.requestCount == 2 }
        // The second check runs on its own thread, so a short pause lets any activity start before
        // asserting that none did.
        Thread.sleep(500)
        assertNull(app.nextStartedActivity)
        server.shutdown()
    }
}
