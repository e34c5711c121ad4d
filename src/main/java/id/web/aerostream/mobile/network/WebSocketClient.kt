package id.web.aerostream.mobile.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WebSocketClient {
    private val client = OkHttpClient()
    private var webSocket: WebSocket? = null

    // Status tally dari server: true saat kamera ini sedang LIVE
    private val _isTallyLive = MutableStateFlow(false)
    val isTallyLive: StateFlow<Boolean> = _isTallyLive

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = try { JSONObject(text) } catch (e: Exception) { return }
            // Only a message with type "tally" changes the flag, and a missing live field reads as
            // false. Text that is not JSON was already dropped above.
            if (webSocket == this@WebSocketClient.webSocket && json.optString("type") == "tally") {
                _isTallyLive.value = json.optBoolean("live")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    fun connect(ip: String) {
        disconnect()
        // Alamat yang belum lengkap (masih diketik) tidak membuka socket
        val request = runCatching { Request.Builder().url("ws://$ip:3000/").build() }.getOrNull() ?: return
        webSocket = client.newWebSocket(request, listener)
    }

    fun disconnect() {
        webSocket?.close(1000, null)
        drop(webSocket)
    }

    // Hanya socket yang sedang dipakai yang mematikan tally
    private fun drop(socket: WebSocket?) {
        // disconnect with no socket passes null, which matches the null field and still clears the
        // tally. A stale socket matches nothing and is ignored.
        if (socket == webSocket) {
            webSocket = null
            _isTallyLive.value = false
        }
    }
}
