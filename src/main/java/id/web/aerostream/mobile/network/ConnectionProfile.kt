package id.web.aerostream.mobile.network

import java.util.UUID

data class ConnectionProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String, // e.g. "RTMP"
    val url: String,
    // SRT Specific Options
    val srtCaller: Boolean = true, // true for Caller
    val srtLatency: Int = 120, // Default SRT latency
    val srtStreamId: String = "",
    val srtPassphrase: String = "", // Security passphrase
    val srtPbkeylen: Int = 16,
    val srtMode: String = "Caller" // Explicit mode setting
)
