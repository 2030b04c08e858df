/*
 * Keeps VPN settings and a disclosure-acceptance flag in one private SharedPreferences file. merge
 * applies partial JSON patches, and current reads the values back into VpnSettings, using false
 * and an empty list as defaults. toJson writes the same key names, so its output is accepted by
 * merge. The split-tunnel app list is stored as a JSON array string.
 */
package com.talberix.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object VpnSettingsStore {
    private const val PREFS_NAME = "talberix"
    private const val KEY_KILL_SWITCH = "killSwitch"
    private const val KEY_SPLIT_TUNNEL = "splitTunnel"
    private const val KEY_SPLIT_TUNNEL_APPS = "splitTunnelApps"
    private const val KEY_AUTO_CONNECT = "autoConnect"
    private const val KEY_VPN_DISCLOSURE_ACCEPTED_V1 = "vpnDisclosureAcceptedV1"

    /**
     * Reads false until acceptVpnDisclosure runs, and again after clearVpnDisclosureAcceptance
     * removes the key.
     */
    fun hasAcceptedVpnDisclosure(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VPN_DISCLOSURE_ACCEPTED_V1, false)

    fun acceptVpnDisclosure(context: Context) {
        // commit writes synchronously, so a read that follows sees the new value.
        prefs(context).edit().putBoolean(KEY_VPN_DISCLOSURE_ACCEPTED_V1, true).commit()
    }

    fun clearVpnDisclosureAcceptance(context: Context) {
        prefs(context).edit().remove(KEY_VPN_DISCLOSURE_ACCEPTED_V1).commit()
    }

    /** Merges a JSON patch of settings (all fields optional) into the persisted store. */
    fun merge(context: Context, patchJson: String) {
        // Malformed JSON throws here before any edit is made. A wrongly typed field, such as
        // "killSwitch": 1, throws before commit, so nothing from that patch is written.
        val patch = JSONObject(patchJson)
        val prefs = prefs(context)
        val editor = prefs.edit()
        // Absent keys keep their stored values; for example, the patch {"autoConnect":true} leaves
        // killSwitch unchanged.
        if (patch.has(KEY_KILL_SWITCH)) {
            editor.putBoolean(KEY_KILL_SWITCH, patch.getBoolean(KEY_KILL_SWITCH))
        }
        if (patch.has(KEY_SPLIT_TUNNEL)) {
            editor.putBoolean(KEY_SPLIT_TUNNEL, patch.getBoolean(KEY_SPLIT_TUNNEL))
        }
        if (patch.has(KEY_SPLIT_TUNNEL_APPS)) {
            // The stored list is replaced as a whole, not appended to.
            val apps = patch.getJSONArray(KEY_SPLIT_TUNNEL_APPS)
            val appsJson = JSONArray()
            for (i in 0 until apps.length()) {
                appsJson.put(apps.getString(i))
            }
            editor.putString(KEY_SPLIT_TUNNEL_APPS, appsJson.toString())
        }
        if (patch.has(KEY_AUTO_CONNECT)) {
            editor.putBoolean(KEY_AUTO_CONNECT, patch.getBoolean(KEY_AUTO_CONNECT))
        }
        // A single commit writes all patched fields together.
        editor.commit()
    }

    /** Current persisted settings. */
    fun current(context: Context): VpnSettings {
        val prefs = prefs(context)
        // A missing key reads as "[]", which gives an empty list.
        val appsJson = JSONArray(prefs.getString(KEY_SPLIT_TUNNEL_APPS, "[]") ?: "[]")
        val apps = mutableListOf<String>()
        for (i in 0 until appsJson.length()) {
            apps.add(appsJson.getString(i))
        }
        return VpnSettings(
            killSwitch = prefs.getBoolean(KEY_KILL_SWITCH, false),
            splitTunnel = prefs.getBoolean(KEY_SPLIT_TUNNEL, false),
            splitTunnelApps = apps,
            autoConnect = prefs.getBoolean(KEY_AUTO_CONNECT, false),
        )
    }

    /** JSON form of [settings], using the same keys as the store. */
    fun toJson(settings: VpnSettings): String {
        // The output parses back through merge and restores the same settings.
        val apps = JSONArray()
        for (packageName in settings.splitTunnelApps) {
            apps.put(packageName)
        }
        return JSONObject()
            .put(KEY_KILL_SWITCH, settings.killSwitch)
            .put(KEY_SPLIT_TUNNEL, settings.splitTunnel)
            .put(KEY_SPLIT_TUNNEL_APPS, apps)
            .put(KEY_AUTO_CONNECT, settings.autoConnect)
            .toString()
    }

    /**
     * Every method reads and writes this one file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
