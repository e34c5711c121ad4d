/*
 * Builds the streaming screen: a full-screen camera preview, a tally overlay and a scrollable
 * control panel for resolution, bitrate, ABR, zoom, exposure, connection profiles and start/stop.
 * Settings live in MutableState holders that are passed as objects to CameraStreamChecker and
 * CameraScreenSurfaceCallback, so those helpers read and write the same state the panel shows.
 * Bumping previewKey replaces the SurfaceView and its GenericCamera2. Starting picks a URL and
 * hands it to startStreamAfterLicenseCheck in a coroutine.
 */
package id.web.aerostream.mobile.ui

import android.app.Activity
import android.net.Uri
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pedro.library.generic.GenericCamera2
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.srt.SrtCamera2
import id.web.aerostream.mobile.network.ConnectionProfile
import id.web.aerostream.mobile.network.ProfileManager
import id.web.aerostream.mobile.network.WebSocketClient
import kotlinx.coroutines.launch

/**
 * serverIp is both shown and used when no profile is selected. manualIp only feeds the text field,
 * and each edit goes back through onManualIpChange.
 */
@Composable
fun CameraScreen(
    serverIp: String?,
    manualIp: String?,
    onManualIpChange: (String) -> Unit,
    webSocketClient: WebSocketClient
) {
    val context = LocalContext.current
    // The cast throws if the screen is hosted with a non-Activity context. The Activity is needed
    // for window flags and the camera helpers.
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    val isTallyLive by webSocketClient.isTallyLive.collectAsState()
    val isStreamingState = remember { mutableStateOf(false) }
    val genericCameraState = remember { mutableStateOf<GenericCamera2?>(null) }
    val rtmpCameraState = remember { mutableStateOf<RtmpCamera2?>(null) }
    val srtCameraState = remember { mutableStateOf<SrtCamera2?>(null) }
    val useAbrState = remember { mutableStateOf(true) }
    val selectedBitrateState = remember { mutableStateOf(2500) }
    val selectedResHeightState = remember { mutableStateOf(720) }
    val wasStreamingBeforeMinimizeState = remember { mutableStateOf(false) }
    // Dinaikkan saat resolusi/bitrate berubah tanpa siaran, agar preview disiapkan ulang
    var previewKey by remember { mutableIntStateOf(0) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var exposure by remember { mutableFloatStateOf(0f) }
    // Profiles are read from ProfileManager once when the screen enters composition. After that
    // this list is the source, and every add or delete writes it back.
    var profiles by remember { mutableStateOf(ProfileManager.getProfiles(context)) }
    var selectedProfileId by remember { mutableStateOf<String?>(null) }
    var showAddProfile by remember { mutableStateOf(false) }
    val isStreaming = isStreamingState.value

    // Keying on Unit runs the effect once on entering composition. The block must return a
    // DisposableEffectResult, so WindowFlagDisposable is what runs when the screen leaves.
    DisposableEffect(Unit) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagDisposable(activity)
    }

    Box(Modifier.fillMaxSize()) {
        // A new previewKey disposes this AndroidView and runs factory again, so a fresh
        // SurfaceView, GenericCamera2 and surface callback replace the old ones.
        key(previewKey) {
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
                SurfaceView(ctx).apply {
                    genericCameraState.value = GenericCamera2(this, CameraStreamChecker(context, activity, isStreamingState,
                        genericCameraState, rtmpCameraState, srtCameraState, useAbrState, selectedBitrateState))
                    // Width is derived from the height at creation. 720 gives 720*16/9 = 1280,
                    // 1080 gives 1920, and 480 gives 853 after integer division. Because the width
                    // is fixed here, a new resolution needs the previewKey bump below.
                    holder.addCallback(CameraScreenSurfaceCallback(selectedResHeightState.value * 16 / 9, 0, genericCameraState,
                        selectedResHeightState, selectedBitrateState, rtmpCameraState, wasStreamingBeforeMinimizeState,
                        activity, isStreamingState, context))
                }
            })
        }
        if (isTallyLive) {
            Box(Modifier.fillMaxSize().border(8.dp, Color.Red)) {
                Text("LIVE", Modifier.align(Alignment.TopCenter).background(Color.Red).padding(8.dp), color = Color.White)
            }
        }
        Surface(Modifier.width(400.dp).fillMaxHeight(), color = Color.Black.copy(alpha = 0.6f), contentColor = Color.White) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                Text(if (serverIp != null) "Server: $serverIp" else "Mencari server...")
                OutlinedTextField(manualIp ?: "", onManualIpChange, label = { Text("IP Manual") }, singleLine = true)

                Text("Resolusi")
                // Resolution buttons are disabled while streaming. Otherwise a choice is stored
                // and the preview is rebuilt so the new size gets prepared.
                Options(listOf("480", "720", "1080"), "${selectedResHeightState.value}", enabled = !isStreaming) {
                    selectedResHeightState.value = it.toInt()
                    previewKey++
                }
                Text("Bitrate (kbps)")
                Options(listOf("1000", "2500", "4000", "6000"), "${selectedBitrateState.value}") {
                    selectedBitrateState.value = it.toInt()
                    // While live, the encoder bitrate changes in place using a factor of 1024, so
                    // 2500 kbps becomes 2,560,000. Otherwise the preview is rebuilt so the value
                    // is used when it is prepared again.
                    if (isStreaming) genericCameraState.value?.setVideoBitrateOnFly(it.toInt() * 1024) else previewKey++
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label follows selectedBitrateState, which CameraStreamChecker also
                    // updates when ABR is on and a new bitrate arrives.
                    Text("ABR ${selectedBitrateState.value} kbps")
                    Switch(useAbrState.value, { useAbrState.value = it })
                }
                Text("Zoom")
                // Zoom and exposure go straight to the current GenericCamera2 and do nothing
                // before it exists. Exposure is truncated to an Int, so -3.7 becomes -3.
                Slider(zoom, { zoom = it; genericCameraState.value?.setZoom(it) }, valueRange = 1f..5f)
                Text("Exposure")
                Slider(exposure, { exposure = it; genericCameraState.value?.setExposure(it.toInt()) }, valueRange = -10f..10f)

                Text("Profil Koneksi")
                for (profile in profiles) {
                    val selected = profile.id == selectedProfileId
                    // Tapping the selected profile clears the selection, so at most one profile is
                    // selected.
                    OutlinedButton({ selectedProfileId = if (selected) null else profile.id }) {
                        Text((if (selected) "✓ " else "") + "${profile.name} (${profile.type})")
                    }
                }
                Row {
                    OutlinedButton({ showAddProfile = !showAddProfile }) { Text("Tambah Profil") }
                    if (selectedProfileId != null) {
                        OutlinedButton({
                            profiles = profiles.filter { it.id != selectedProfileId }
                            selectedProfileId = null
                            ProfileManager.saveProfiles(context, profiles)
                        }) { Text("Hapus") }
                    }
                }
                if (showAddProfile) {
                    AddProfileForm { profile ->
                        profiles = profiles + profile
                        ProfileManager.saveProfiles(context, profiles)
                        showAddProfile = false
                    }
                }

                Button({
                    if (isStreaming) {
                        genericCameraState.value?.stopStream()
                        rtmpCameraState.value?.stopStream()
                        srtCameraState.value?.stopStream()
                    } else {
                        val profile = profiles.find { it.id == selectedProfileId }
                        val finalUrl = when {
                            profile == null -> serverIp?.let { "rtmp://$it:1935/live/stream" }
                            profile.type == "SRT" -> srtUrl(profile)
                            else -> profile.url
                        }
                        if (finalUrl == null) {
                            Toast.makeText(context, "Server belum ditemukan dan tidak ada profil dipilih", Toast.LENGTH_SHORT).show()
                        } else {
                            // Passes whether the chosen profile is SRT. Without a profile this is
                            // false.
                            scope.launch {
                                startStreamAfterLicenseCheck(finalUrl, activity, context, profile?.type == "SRT",
                                    srtCameraState, genericCameraState, rtmpCameraState)
                            }
                        }
                    }
                }) { Text(if (isStreaming) "STOP" else "MULAI SIARAN") }
            }
        }
    }
}

// Opsi SRT ditambahkan sebagai parameter URL; yang kosong dilewati
private fun srtUrl(profile: ConnectionProfile): String {
    // Each option becomes key=value with the value URI-encoded, and empty values are dropped.
    // Latency and pbkeylen are numbers, so they always appear. Example: streamid cam1, latency
    // 120, no passphrase, pbkeylen 16 and mode Listener give
    // streamid=cam1&latency=120&pbkeylen=16&mode=listener.
    val options = listOf(
        "streamid" to profile.srtStreamId,
        "latency" to "${profile.srtLatency}",
        "passphrase" to profile.srtPassphrase,
        "pbkeylen" to "${profile.srtPbkeylen}",
        "mode" to profile.srtMode.lowercase()
    ).filter { it.second.isNotEmpty() }.joinToString("&") { "${it.first}=${Uri.encode(it.second)}" }
    return profile.url + (if ('?' in profile.url) "&" else "?") + options
}

/**
 * The check mark goes to the option whose label equals selected exactly, so callers must format
 * the selection like the labels.
 */
@Composable
private fun Options(options: List<String>, selected: String?, enabled: Boolean = true, onSelect: (String) -> Unit) {
    Row {
        for (option in options) {
            OutlinedButton({ onSelect(option) }, enabled = enabled) { Text((if (option == selected) "✓ " else "") + option) }
        }
    }
}

@Composable
private fun AddProfileForm(onAdd: (ConnectionProfile) -> Unit) {
    // Every key read below is created here, so the !! lookups never fail. Latency and Pbkeylen
    // start at 120 and 16.
    val fields = remember { mutableStateMapOf("Nama" to "", "URL" to "", "Stream ID" to "", "Passphrase" to "", "Latency" to "120", "Pbkeylen" to "16") }
    var type by remember { mutableStateOf("RTMP") }
    var mode by remember { mutableStateOf("Caller") }
    Options(listOf("RTMP", "SRT"), type) { type = it }
    // RTMP shows only the first two fields, Nama and URL, while SRT shows all six. Hidden fields
    // keep whatever was typed into them.
    for (label in listOf("Nama", "URL", "Stream ID", "Passphrase", "Latency", "Pbkeylen").take(if (type == "SRT") 6 else 2)) {
        OutlinedTextField(fields[label]!!, { fields[label] = it }, label = { Text(label) }, singleLine = true)
    }
    if (type == "SRT") Options(listOf("Caller", "Listener"), mode) { mode = it }
    Button({
        // Non-numeric Latency or Pbkeylen fall back to 120 and 16. srtCaller is true only when the
        // mode is Caller.
        onAdd(ConnectionProfile(name = fields["Nama"]!!, type = type, url = fields["URL"]!!, srtCaller = mode == "Caller",
            srtLatency = fields["Latency"]!!.toIntOrNull() ?: 120, srtStreamId = fields["Stream ID"]!!,
            srtPassphrase = fields["Passphrase"]!!, srtPbkeylen = fields["Pbkeylen"]!!.toIntOrNull() ?: 16, srtMode = mode))
    }, enabled = fields["Nama"]!!.isNotBlank() && fields["URL"]!!.isNotBlank()) { Text("Simpan Profil") }
}
