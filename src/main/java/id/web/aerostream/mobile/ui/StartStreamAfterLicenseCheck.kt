/*
 * Starts a stream only if a license check for the URL's host passes. The URL is parsed for its
 * host, and the check runs inside this suspend function. The chosen client then starts on the UI
 * thread. If the check fails, the user is told access is denied and every client's stream is
 * stopped.
 */
package id.web.aerostream.mobile.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pedro.library.generic.GenericCamera2
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.srt.SrtCamera2
import id.web.aerostream.mobile.network.LicenseChecker

internal suspend fun startStreamAfterLicenseCheck(
    finalUrl: String,
    activity: Activity,
    context: Context,
    isSrt: Boolean,
    srtCameraState: MutableState<SrtCamera2?>,
    genericCameraState: MutableState<GenericCamera2?>,
    rtmpCameraState: MutableState<RtmpCamera2?>
) {
    val ip = Regex("://([^:/]+)").find(finalUrl)?.groupValues?.get(1) ?: ""
    val hasPro = LicenseChecker().checkHybridProLicense(ip)
    
    if (hasPro) {
        activity.runOnUiThread {
            Toast.makeText(context, "Lisensi Valid. Menghubungkan...", Toast.LENGTH_SHORT).show()
            // Preference order: SRT only when isSrt and present, then generic, then RTMP.
            if (isSrt && srtCameraState.value != null) {
                srtCameraState.value?.startStream(finalUrl)
            } else if (genericCameraState.value != null) {
                genericCameraState.value?.startStream(finalUrl)
            } else {
                rtmpCameraState.value?.startStream(finalUrl)
            }
        }
    } else {
        activity.runOnUiThread {
            Toast.makeText(context, "Akses Ditolak! Butuh Lisensi Hybrid Pro untuk Tailscale/Remote.", Toast.LENGTH_LONG).show()
            // All three clients are stopped, whichever was prepared.
            genericCameraState.value?.stopStream()
            rtmpCameraState.value?.stopStream()
            srtCameraState.value?.stopStream()
        }
    }
}
