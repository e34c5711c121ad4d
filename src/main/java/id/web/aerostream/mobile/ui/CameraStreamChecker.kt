/*
 * Reacts to connection events from the streaming library for up to three camera clients (generic,
 * RTMP, SRT) and keeps the shared Compose state in step. Success sets the streaming flag, starts
 * StreamService as a foreground service and shows a toast. Failure and disconnect both clear the
 * flag and stop the service, but only failure also stops every client's stream. With ABR on,
 * reported bitrates are applied to all non-null clients and written back in kbps.
 */
package id.web.aerostream.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pedro.common.ConnectChecker
import com.pedro.library.generic.GenericCamera2
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.srt.SrtCamera2
import id.web.aerostream.mobile.network.StreamService

class CameraStreamChecker(
    private val context: Context,
    private val activity: Activity,
    private val isStreamingState: MutableState<Boolean>,
    private val genericCameraState: MutableState<GenericCamera2?>,
    private val rtmpCameraState: MutableState<RtmpCamera2?>,
    private val srtCameraState: MutableState<SrtCamera2?>,
    private val useAbrState: MutableState<Boolean>,
    private val selectedBitrateState: MutableState<Int>
) : ConnectChecker {
    override fun onConnectionStarted(url: String) {}
    /**
     * The service starts only after the connection succeeds.
     */
    override fun onConnectionSuccess() {
        // The flag is set before the service starts, so UI observing it switches to live first.
        isStreamingState.value = true
        context.startForegroundService(Intent(context, StreamService::class.java))
        activity.runOnUiThread { Toast.makeText(context, "Terhubung! Anda LIVE", Toast.LENGTH_LONG).show() }
    }

    override fun onConnectionFailed(reason: String) {
        isStreamingState.value = false
        genericCameraState.value?.stopStream()
        rtmpCameraState.value?.stopStream()
        srtCameraState.value?.stopStream()
        context.stopService(Intent(context, StreamService::class.java))
        activity.runOnUiThread { Toast.makeText(context, "Koneksi Gagal: $reason", Toast.LENGTH_LONG).show() }
    }

    /**
     * Example: a report of 2,560,000 is applied as is and stored as 2500, matching the ×1024 used
     * when preparing video.
     */
    override fun onNewBitrate(bitrate: Long) {
        // With ABR off, reported bitrates are ignored entirely.
        if (useAbrState.value) {
            val newBitrate = bitrate.toInt()
            genericCameraState.value?.setVideoBitrateOnFly(newBitrate)
            rtmpCameraState.value?.setVideoBitrateOnFly(newBitrate)
            srtCameraState.value?.setVideoBitrateOnFly(newBitrate)
            // Integer division drops the remainder, e.g. 1,000,000 / 1024 = 976.
            selectedBitrateState.value = newBitrate / 1024
        }
    }

    /**
     * Unlike onConnectionFailed, client streams are not stopped here.
     */
    override fun onDisconnect() {
        isStreamingState.value = false
        context.stopService(Intent(context, StreamService::class.java))
        activity.runOnUiThread { Toast.makeText(context, "Terputus dari Server", Toast.LENGTH_SHORT).show() }
    }

    override fun onAuthError() {} 
    override fun onAuthSuccess() {}
}
