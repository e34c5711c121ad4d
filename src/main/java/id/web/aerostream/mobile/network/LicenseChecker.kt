/*
 * Asks an AeroStream server whether it runs the hybrid_pro license tier by fetching its settings
 * JSON over HTTP. The call runs on the IO dispatcher, so callers can invoke it from the main
 * thread. Every failure path returns false.
 */
package id.web.aerostream.mobile.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class LicenseChecker() {
    
    // Inisialisasi client langsung tanpa parameter dari luar
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()
        
    /**
     * Returns true only when licenseInfo.tier is exactly "hybrid_pro", and a missing tier counts
     * as "free"; for example, {"licenseInfo":{"tier":"pro"}} gives false.
     */
    suspend fun checkHybridProLicense(serverIp: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = "http://$serverIp:3000/api/settings"
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    val json = JSONObject(responseBody)
                    if (json.has("licenseInfo")) {
                        val licenseInfo = json.getJSONObject("licenseInfo")
                        val tier = licenseInfo.optString("tier", "free")
                        return@withContext tier == "hybrid_pro"
                    }
                }
            }
            return@withContext false
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }
}
