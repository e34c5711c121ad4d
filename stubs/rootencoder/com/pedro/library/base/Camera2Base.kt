// Stand-in for the RootEncoder library (not served here). No camera or encoder: preview, zoom,
// exposure and bitrate are plain state, and a stream is a TCP connection to the URL's host.
package com.pedro.library.base

import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import java.net.Socket
import java.net.URI

open class Camera2Base(surfaceView: SurfaceView, private val connectChecker: ConnectChecker) {
    var isStreaming = false
        private set
    var isOnPreview = false
        private set
    var bitrate = 0
        private set
    var zoom = 1f
        private set
    var exposure = 0
        private set
    private var socket: Socket? = null

    /**
     * prepareVideo always returns true in this stub and only stores the bitrate, unlike
     * RootEncoder, which returns false when the video encoder cannot be prepared for the given
     * size, fps and bitrate.
     */
    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean {
        this.bitrate = bitrate
        return true
    }

    fun startPreview(width: Int, height: Int) { isOnPreview = true }

    fun stopPreview() { isOnPreview = false }

    fun setVideoBitrateOnFly(bitrate: Int) { this.bitrate = bitrate }

    fun setZoom(level: Float) { zoom = level }

    fun setExposure(value: Int) { exposure = value }

    fun startStream(url: String) {
        isStreaming = true
        Thread {
            connectChecker.onConnectionStarted(url)
            try {
                val uri = URI(url)
                socket = Socket(uri.host, if (uri.port == -1) 1935 else uri.port)
                connectChecker.onConnectionSuccess()
            } catch (e: Exception) {
                isStreaming = false
                connectChecker.onConnectionFailed(e.message ?: e.toString())
            }
        }.start()
    }

    fun stopStream() {
        val wasStreaming = isStreaming
        isStreaming = false
        socket?.close()
        socket = null
        if (wasStreaming) connectChecker.onDisconnect()
    }
}
