/*
 * Stores the list of ConnectionProfile objects as a single JSON array string in the
 * AeroStreamProfiles preferences. saveProfiles writes each field under its property name.
 * getProfiles reads the fields back with the same keys and uses the ConnectionProfile defaults for
 * any missing key. Saving replaces the whole stored list, so callers load, change and save the
 * full list.
 */
package id.web.aerostream.mobile.network

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ProfileManager {
    private const val PREFS_NAME = "AeroStreamProfiles"
    private const val KEY_PROFILES = "profiles_json"

    /**
     * With nothing saved, "[]" yields an empty list. A stored object with no id gets a fresh
     * random UUID on every call, so that profile's id differs between loads.
     */
    fun getProfiles(context: Context): List<ConnectionProfile> {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = sharedPrefs.getString(KEY_PROFILES, "[]") ?: "[]"
        
        val list = mutableListOf<ConnectionProfile>()
        // A parse error stops the loop but keeps the profiles already read; if element 2 of 3 is
        // not an object, only the first profile is returned.
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    ConnectionProfile(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        name = obj.optString("name", "Unnamed"),
                        type = obj.optString("type", "RTMP"),
                        url = obj.optString("url", ""),
                        srtCaller = obj.optBoolean("srtCaller", true),
                        srtLatency = obj.optInt("srtLatency", 120),
                        srtStreamId = obj.optString("srtStreamId", ""),
                        srtPassphrase = obj.optString("srtPassphrase", ""),
                        srtPbkeylen = obj.optInt("srtPbkeylen", 16),
                        srtMode = obj.optString("srtMode", "Caller")
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * List order is preserved. apply() updates the in-memory preferences at once and writes to
     * disk in the background, so a following getProfiles already sees the new list.
     */
    fun saveProfiles(context: Context, profiles: List<ConnectionProfile>) {
        val jsonArray = JSONArray()
        for (profile in profiles) {
            val obj = JSONObject().apply {
                put("id", profile.id)
                put("name", profile.name)
                put("type", profile.type)
                put("url", profile.url)
                put("srtCaller", profile.srtCaller)
                put("srtLatency", profile.srtLatency)
                put("srtStreamId", profile.srtStreamId)
                put("srtPassphrase", profile.srtPassphrase)
                put("srtPbkeylen", profile.srtPbkeylen)
                put("srtMode", profile.srtMode)
            }
            jsonArray.put(obj)
        }
        
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPrefs.edit().putString(KEY_PROFILES, jsonArray.toString()).apply()
    }
}
