/*
 * Ties the camera preview of a generic and an RTMP client to the lifecycle of a SurfaceHolder,
 * reading the clients and settings from shared Compose MutableState objects. When the surface is
 * created, each non-null client gets its video settings (unless isStreamingState is true) and then
 * starts its preview at actualWidth by the selected height. When the surface is destroyed, both
 * previews stop if not streaming; otherwise only a toast is shown. The streaming flag is read here
 * but set elsewhere, so the outcome of both callbacks depends on that flag at the time of the
 * call.
 */
package id.web.aerostream.mobile.ui

import android.app.Activity
import android.content.Context
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pedro.library.generic.GenericCamera2
import com.pedro.library.rtmp.RtmpCamera2

class CameraScreenSurfaceCallback(
    private val actualWidth: Int,
    private val rotationConfig: Int,
    private val genericCameraState: MutableState<GenericCamera2?>,
    private val selectedResHeightState: MutableState<Int>,
    private val selectedBitrateState: MutableState<Int>,
    private val rtmpCameraState: MutableState<RtmpCamera2?>,
    private val wasStreamingBeforeMinimizeState: MutableState<Boolean>,
    private val activity: Activity,
    private val isStreamingState: MutableState<Boolean>,
    private val context: Context
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The bitrate state is in kbps and is converted to bits per second, e.g. 2500 → 2,560,000.
        // Frame rate is fixed at 30. Each client is prepared before its preview starts, unless live.
        if (!isStreamingState.value) genericCameraState.value?.prepareVideo(actualWidth, selectedResHeightState.value, 30, selectedBitrateState.value * 1024, rotationConfig)
        // Preview starts even while streaming, using the current state values, which may differ
        // from those the stream was prepared with.
        genericCameraState.value?.startPreview(actualWidth, selectedResHeightState.value)
        if (!isStreamingState.value) rtmpCameraState.value?.prepareVideo(actualWidth, selectedResHeightState.value, 30, selectedBitrateState.value * 1024, rotationConfig)
        rtmpCameraState.value?.startPreview(actualWidth, selectedResHeightState.value)
        // Only read; the state is not changed here
        wasStreamingBeforeMinimizeState.value
    }

    /**
     * Size and format changes are ignored; the preview keeps the dimensions given in
     * surfaceCreated.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // While streaming, previews are left running, and the user is told broadcasting continues
        // in the background.
        if (!isStreamingState.value) {
            genericCameraState.value?.stopPreview()
            rtmpCameraState.value?.stopPreview()
        } else {
            // The toast is posted to the UI thread through the activity.
            activity.runOnUiThread { Toast.makeText(context, "Siaran Latar Belakang Aktif", Toast.LENGTH_SHORT).show() }
        }
    }
}
