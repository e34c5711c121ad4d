/*
 * Fetches a JSON update descriptor on a background thread. When the descriptor's versionCode is
 * above the installed long version code, it opens the descriptor's url with an ACTION_VIEW intent.
 * The address comes from updateUrl in AeroStreamPrefs, with a built-in default.
 */
package id.web.aerostream.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AutoUpdater(private val context: Context) {
    fun checkForUpdates() {
        val url = context.getSharedPreferences("AeroStreamPrefs", Context.MODE_PRIVATE)
            .getString("updateUrl", "https://aerostream.web.id/update.json")!!
        // Network calls are not allowed on the main thread, so the whole check runs on a new
        // thread. Any failure, including a missing JSON key, is only logged.
        Thread {
            try {
                val body = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
                val json = JSONObject(body)
                val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                // Versi lebih baru: buka tautan unduhan
                if (json.getLong("versionCode") > installed) {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as
                    // the Application.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (e: Exception) {
                Log.e("AutoUpdater", "Gagal memeriksa pembaruan: ${e.message}")
            }
        }.start()
    }
}
