/*
 * Robolectric tests that drive real GenericCamera2, RtmpCamera2 and SrtCamera2 clients through
 * CameraStreamChecker and CameraScreenSurfaceCallback against local sockets. They share one
 * checker and the same kind of state holders CameraScreen passes. They check the streaming flag,
 * StreamService start and stop, toasts, ABR bitrate handling, and when the preview is stopped or
 * prepared.
 */
package id.web.aerostream.mobile

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.pedro.library.generic.GenericCamera2
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.srt.SrtCamera2
import id.web.aerostream.mobile.network.StreamService
import id.web.aerostream.mobile.ui.CameraScreenSurfaceCallback
import id.web.aerostream.mobile.ui.CameraStreamChecker
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Polls [condition] for up to ten seconds, running the main looper in between. */
fun waitFor(condition: () -> Boolean) {
    // A condition already true after the first idle returns at once. One still false after the
    // last round fails the test.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not met")
}

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val application = shadowOf(activity.application)
    private val isStreaming = mutableStateOf(false)
    private val generic = mutableStateOf<GenericCamera2?>(null)
    private val rtmp = mutableStateOf<RtmpCamera2?>(null)
    private val srt = mutableStateOf<SrtCamera2?>(null)
    private val useAbr = mutableStateOf(true)
    private val bitrateKbps = mutableStateOf(2500)
    private val checker = CameraStreamChecker(activity, activity, isStreaming, generic, rtmp, srt, useAbr, bitrateKbps)
    /**
     * A listening socket on a free port serves as the ingest target the clients connect to.
     */
    private val ingest = ServerSocket(0)
    private val streamService = StreamService::class.java.name
    private val url = "rtmp://127.0.0.1:${ingest.localPort}/live/stream"

    /**
     * Creates a client on a fresh SurfaceView with the shared checker and stores it in the
     * matching holder so the checker can see it.
     */
    private fun <T> client(state: MutableState<T?>, create: (SurfaceView, CameraStreamChecker) -> T) =
        create(SurfaceView(activity), checker).also { state.value = it }

    @Test
    fun liveStreamRunsStreamServiceInForegroundAndFollowsAbr() {
        val camera = client(generic, ::GenericCamera2)
        camera.startStream(url)
        waitFor { isStreaming.value }
        val started = application.nextStartedService
        assertEquals(streamService, started.component?.className)
        val service = Robolectric.buildService(StreamService::class.java, started).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        assertEquals("Terhubung! Anda LIVE", ShadowToast.getTextOfLatestToast())

        // With ABR on, a new bitrate of 2,097,152 bps is applied to the camera and stored as
        // 2,097,152 / 1024 = 2048 kbps.
        checker.onNewBitrate(2_097_152)
        assertEquals(2_097_152 to 2048, camera.bitrate to bitrateKbps.value)
        // With ABR off, the later 1,048,576 is ignored and both values stay at 2048.
        useAbr.value = false
        checker.onNewBitrate(1_048_576)
        assertEquals(2_097_152 to 2048, camera.bitrate to bitrateKbps.value)

        camera.stopStream()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(isStreaming.value)
        assertEquals(streamService, application.nextStoppedService.component?.className)
        assertEquals("Terputus dari Server", ShadowToast.getTextOfLatestToast())
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun failedConnectionStopsEveryClientAndTheService() {
        val others = listOf(client(rtmp, ::RtmpCamera2), client(srt, ::SrtCamera2))
        for (other in others) {
            other.startStream(url)
            waitFor { isStreaming.value }
            // Resetting the flag makes the next waitFor wait for the next client's own connection.
            isStreaming.value = false
        }
        // The port is bound and released at once, so nothing listens there and the connection
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        client(generic, ::GenericCamera2).startStream("rtmp://127.0.0.1:$closedPort/live/stream")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Koneksi Gagal: ") == true }
        // A failure on one client stops the other clients too, besides clearing the flag and
        // stopping the service.
        assertFalse(isStreaming.value || others.any { it.isStreaming })
        assertEquals(streamService, application.nextStoppedService.component?.className)
    }

    @Test
    fun surfaceStopsAndPreparesOnlyWhenNotStreaming() {
        val camera = client(generic, ::GenericCamera2)
        // Width 1280 with height 720 and 2500 kbps, so preparing sets 2500 * 1024 = 2,560,000 bps.
        val callback = CameraScreenSurfaceCallback(1280, 0, generic, mutableStateOf(720), bitrateKbps, rtmp,
            mutableStateOf(false), activity, isStreaming, activity)
        val holder = SurfaceView(activity).holder
        callback.surfaceCreated(holder)
        assertEquals(2_560_000, camera.bitrate)
        assertTrue(camera.isOnPreview)
        callback.surfaceDestroyed(holder)
        assertFalse(camera.isOnPreview)
        callback.surfaceCreated(holder)
        // While streaming, a destroyed surface keeps the preview running and announces background
        // streaming instead of stopping.
        isStreaming.value = true
        callback.surfaceDestroyed(holder)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(camera.isOnPreview)
        assertEquals("Siaran Latar Belakang Aktif", ShadowToast.getTextOfLatestToast())
        camera.setVideoBitrateOnFly(1_000_000)
        // A new surface while live does not prepare again, so the on-the-fly 1,000,000 bps
        // survives.
        callback.surfaceCreated(holder)
        assertEquals(1_000_000, camera.bitrate)
    }

    @Test
    fun checkCameraMethodsPrintsZoomExposureAndBitrateSetters() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped for a buffer and restored in finally, even when checkCameraMethods
        // throws.
        System.setOut(PrintStream(out))
        try { checkCameraMethods() } finally { System.setOut(console) }
        for (name in listOf("setZoom - float", "setExposure - int", "setVideoBitrateOnFly - int")) {
            assertTrue(out.toString(), out.toString().contains("Method found: $name"))
        }
    }
}
