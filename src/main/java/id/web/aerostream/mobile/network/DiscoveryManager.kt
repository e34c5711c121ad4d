/*
 * Finds the IP address of an AeroStream server on the local network by running two searches at
 * once: mDNS discovery of `_http._tcp.` services, and a UDP ping loop on a background thread. Both
 * write into the same `_discoveredIp` flow, so whichever answers first sets it, and observers read
 * it through `discoveredIp`. `startDiscovery` clears the flow, takes the multicast lock and starts
 * both searches. `stopDiscovery` stops mDNS, releases the lock and interrupts the UDP thread.
 * `isDiscovering` guards both entry points, so a second start, or a stop without a start, does
 * nothing.
 */
package id.web.aerostream.mobile.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DiscoveryManager(context: Context) {
    private val nsdManager: NsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * The lock is acquired in startDiscovery and released in stopDiscovery only if it is held, so
     * calling stop more than once does not try to release it again.
     */
    private val multicastLock = wifiManager.createMulticastLock("AeroStream_mDNS_Lock")
    /**
     * Read once at construction, so a changed stored address only takes effect for a new
     * DiscoveryManager; the default is the limited broadcast address.
     */
    private val discoveryAddress = context.getSharedPreferences("AeroStreamPrefs", Context.MODE_PRIVATE).getString("discoveryAddress", "255.255.255.255")

    // Tipe service mDNS yang dicari
    private val SERVICE_TYPE = "_http._tcp."

    // StateFlow untuk menyimpan IP yang ditemukan
    private val _discoveredIp = MutableStateFlow<String?>(null)
    /**
     * Null means no server is known; it is reset to null on each start and when a matching mDNS
     * service is lost.
     */
    val discoveredIp: StateFlow<String?> = _discoveredIp

    /**
     * Also read by the UDP thread as its loop condition, so clearing it in stopDiscovery ends that
     * loop on its next check.
     */
    private var isDiscovering = false

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            Log.d("mDNS", "Pencarian dimulai...")
        }

        // The name match is a case-insensitive substring test; other services are only logged.
        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d("mDNS", "Ditemukan service: ${service.serviceName}")
            // Hanya service yang namanya mengandung "AeroStream" yang di-resolve
            if (service.serviceName.contains("AeroStream", ignoreCase = true)) {
                // Lanjutkan untuk resolve service mendapatkan IP
                nsdManager.resolveService(service, resolveListener)
            }
        }

        // A matching loss clears the IP even if that IP came from the UDP fallback.
        override fun onServiceLost(service: NsdServiceInfo) {
            Log.e("mDNS", "Service hilang: ${service.serviceName}")
            if (service.serviceName.contains("AeroStream", ignoreCase = true)) {
                _discoveredIp.value = null
            }
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.i("mDNS", "Pencarian dihentikan.")
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e("mDNS", "Gagal memulai pencarian: $errorCode")
            nsdManager.stopServiceDiscovery(this)
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e("mDNS", "Gagal menghentikan pencarian: $errorCode")
            nsdManager.stopServiceDiscovery(this)
        }
    }

    private val resolveListener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.e("mDNS", "Gagal resolve service: $errorCode")
        }

        // Overwrites any IP already set, including one found by UDP, so the last responder wins.
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            val ip = serviceInfo.host.hostAddress
            Log.d("mDNS", "Service berhasil di-resolve: $ip")
            _discoveredIp.value = ip // Update state dengan IP yang ditemukan
        }
    }

    /**
     * The IP is cleared before the UDP loop starts because that loop only runs while the value is
     * null; a leftover IP would make it exit at once.
     */
    fun startDiscovery() {
        if (isDiscovering) return
        
        // Acquire multicast lock agar paket multicast/broadcast diterima
        multicastLock.acquire()
        
        _discoveredIp.value = null
        isDiscovering = true
        // If mDNS fails to start, the error is logged and the UDP fallback still runs.
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (e: Exception) {
            Log.e("mDNS", "Gagal memulai pencarian mDNS", e)
        }

        // Jalankan UDP Discovery Fallback
        startUdpFallback()
    }

    /**
     * Holds the most recently started thread so stopDiscovery can interrupt it.
     */
    private var udpThread: Thread? = null

    /**
     * Each pass sends "AEROSTREAM_DISCOVER" to discoveryAddress on port 8888, waits up to 2 s for
     * a reply, then sleeps 1 s, so a silent network gets a ping about every 3 s.
     */
    private fun startUdpFallback() {
        udpThread = Thread {
            try {
                val socket = DatagramSocket()
                socket.broadcast = true
                // Atur timeout 2 detik jika tidak ada balasan
                socket.soTimeout = 2000

                val sendData = "AEROSTREAM_DISCOVER".toByteArray()
                // An unresolvable address throws here; the outer catch logs it and the thread ends
                // without sending any ping.
                val broadcastAddress = InetAddress.getByName(discoveryAddress)
                val port = 8888
                val packetSize = 1024
                val receiveData = ByteArray(packetSize)
                // The 1024-byte buffer is reused on every pass, so any longer reply is truncated.
                val receivePacket = DatagramPacket(receiveData, receiveData.size)

                while (isDiscovering && _discoveredIp.value == null) {
                    try {
                        // Kirim ping broadcast
                        val sendPacket = DatagramPacket(sendData, sendData.size, broadcastAddress, port)
                        socket.send(sendPacket)

                        // Tunggu balasan
                        socket.receive(receivePacket)
                        // Only an exact "AEROSTREAM_SERVER" reply counts; any other text is
                        // ignored and the loop pings again.
                        val response = String(receivePacket.data, 0, receivePacket.length)
                        if (response == "AEROSTREAM_SERVER") {
                            // The server IP is taken from the sender address of the reply, not
                            // from its payload.
                            val serverIp = receivePacket.address.hostAddress
                            Log.d("UDP", "Server ditemukan via UDP Fallback: $serverIp")
                            _discoveredIp.value = serverIp
                        }
                    } catch (e: SocketTimeoutException) {
                        // Lanjut ping lagi
                    } catch (e: Exception) {
                        Log.e("UDP", "UDP Error: ${e.message}")
                    }
                    // An interrupt from stopDiscovery ends the loop here; otherwise the loop ends
                    // when discovery stops or either search sets an IP.
                    try { Thread.sleep(1000) } catch (e: InterruptedException) { break } // jeda tiap 1 detik
                }
                socket.close()
            } catch (e: Exception) {
                Log.e("UDP", "Gagal memulai socket UDP: ${e.message}")
            }
        }
        udpThread?.start()
    }

    /**
     * mDNS is stopped first, then the flag is cleared, then the lock is released and the UDP
     * thread interrupted.
     */
    fun stopDiscovery() {
        if (isDiscovering) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener)
            } catch (e: Exception) {
                Log.e("mDNS", "Pencarian sudah dihentikan atau error", e)
            }
            // The flag is cleared even if stopServiceDiscovery threw, so a later startDiscovery is
            // not blocked.
            isDiscovering = false
            
            // Lepas multicast lock
            if (multicastLock.isHeld) {
                multicastLock.release()
            }

            // Stop UDP fallback thread
            try {
                // Interrupting wakes the thread from its 1 s sleep, so it exits without waiting
                // for the next condition check.
                udpThread?.interrupt()
            } catch (e: Exception) {}
        }
    }
}
