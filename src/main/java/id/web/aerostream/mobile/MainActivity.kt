/*
 * Runs a fullscreen camera screen that talks to a server through one WebSocketClient. onCreate
 * hides the system bars, builds the DiscoveryManager, starts an update check and reads the saved
 * manual IP. The Compose content then picks a server IP, preferring a non-blank manual entry over
 * the discovered one, and connects or disconnects whenever that choice changes. Discovery runs
 * only between onResume and onPause, and onDestroy closes the socket.
 */
package id.web.aerostream.mobile

import android.app.PictureInPictureParams
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import id.web.aerostream.mobile.network.DiscoveryManager
import id.web.aerostream.mobile.network.WebSocketClient
import id.web.aerostream.mobile.ui.CameraScreen
import id.web.aerostream.mobile.ui.theme.AeroStreamMobileTheme

class MainActivity : ComponentActivity() {
    /**
     * Needs the activity as a Context, so it is built in onCreate; onResume and onPause rely on
     * that having run first.
     */
    private lateinit var discoveryManager: DiscoveryManager
    /**
     * A single instance shared by the UI, the connect effect and onDestroy for the activity's
     * whole lifetime.
     */
    private val webSocketClient = WebSocketClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Immersive Fullscreen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Hidden bars come back briefly on a swipe and then hide again.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        discoveryManager = DiscoveryManager(this)

        // Auto Updater
        AutoUpdater(this).checkForUpdates()

        val sharedPref = getSharedPreferences("AeroStreamPrefs", Context.MODE_PRIVATE)
        val initialManualIp = sharedPref.getString("manualIp", null)

        setContent {
            AeroStreamMobileTheme {
                val discoveredIp by discoveryManager.discoveredIp.collectAsState()
                // Seeded once from preferences; remember keeps later edits across recompositions
                // without rereading storage.
                var manualIp by remember { mutableStateOf(initialManualIp) }
                
                // Use manual IP if present, otherwise fall back to discovery
                val serverIp = if (!manualIp.isNullOrBlank()) manualIp else discoveredIp
                val isTallyLive by webSocketClient.isTallyLive.collectAsState()

                // Restarts whenever serverIp changes. For example, typing a non-blank manual IP
                // switches from the discovered address to the manual one. A null value, meaning no
                // usable manual IP and nothing discovered, drops the connection.
                LaunchedEffect(serverIp) {
                    if (serverIp != null) {
                        webSocketClient.connect(serverIp)
                    } else {
                        webSocketClient.disconnect()
                    }
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    CameraScreen(
                        serverIp = serverIp,
                        manualIp = manualIp,
                        onManualIpChange = { newIp ->
                            manualIp = newIp
                            sharedPref.edit().putString("manualIp", newIp).apply()
                        },
                        webSocketClient = webSocketClient
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        discoveryManager.startDiscovery()
    }

    override fun onPause() {
        super.onPause()
        discoveryManager.stopDiscovery()
    }

    override fun onDestroy() {
        super.onDestroy()
        webSocketClient.disconnect()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try {
            // Builds params with no aspect ratio or actions set. Any exception is swallowed, so
            // the activity leaves without entering picture-in-picture.
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } catch (e: Exception) {
            // Device might not support PiP
        }
    }
}
