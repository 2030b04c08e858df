package com.talberix.vpn

import java.security.SecureRandom
import java.util.Base64

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns a node config served by the control plane into the sing-box document
 * the device runs.
 *
 * Input :
 *  - [serverConfig] — the node config, verbatim.
 *  - [settings]     — kill switch and split-tunnel choices.
 *  - [protocol]     — outbound `tag` to set as `route.final`, or empty/`"auto"`
 *    to leave `route.final` untouched.
 *
 * Output: the document with these changes relative to the input:
 *  1. `inbounds` REPLACED by a TUN inbound (strict_route from the kill switch,
 *     exclude_package from the split-tunnel apps).
 *  2. A `socks` inbound (`metrics-in` tag, `127.0.0.1:10809`) appended, guarded
 *     by a random per-build password.
 *  3. `route.final` set to [protocol] when one is selected.
 */
object SingBoxConfigBuilder {

    /**
     * 1280 is the IPv6 minimum link MTU.
     */
    private const val CELLULAR_SAFE_MTU = 1280

    /** Local port of the metrics socks inbound. */
    private const val METRICS_PROXY_PORT = 10809

    /**
     * The constant is interpolated at compile time; strict_route here is always overwritten in
     * build.
     */
    private const val TUN_INBOUND = """
  {
    "type": "tun",
    "tag": "tun-in",
    "address": ["172.19.0.1/30", "fdfe:dcba:9876::1/126"],
    "mtu": $CELLULAR_SAFE_MTU,
    "auto_route": true,
    "strict_route": true,
    "stack": "system"
  }
  """

    private val secureRandom = SecureRandom()

    /**
     * Replaces `inbounds` with a TUN inbound driven by [settings] plus the
     * metrics socks inbound, and points `route.final` at [protocol]. See the
     * class doc for the full contract.
     */
    @Throws(JSONException::class)
    fun build(serverConfig: String, settings: VpnSettings, protocol: String): String {
        // Throws JSONException when serverConfig is not a JSON object.
        val config = JSONObject(serverConfig)

        // 1. Replace any node-authored inbounds with a single TUN inbound
        // carrying our settings.
        val tun = JSONObject(TUN_INBOUND.trim()).apply {
            put("strict_route", settings.killSwitch)
            // Split tunnel on with an empty app list adds no exclude_package key.
            if (settings.splitTunnel && settings.splitTunnelApps.isNotEmpty()) {
                val excludes = JSONArray()
                for (packageName in settings.splitTunnelApps) excludes.put(packageName)
                put("exclude_package", excludes)
            }
        }

        val inbounds = JSONArray()
        inbounds.put(tun)

        // 2. The local metrics socks inbound. The random per-build password keeps
        // other local processes that reach 127.0.0.1:10809 from using it.
        val metricsCredential = ByteArray(32).also(secureRandom::nextBytes)
        // 32 random bytes encode to 43 URL-safe Base64 characters; each call makes a new password,
        // so two builds of the same input differ.
        val metricsSocksInbound = JSONObject()
            .put("type", "socks")
            .put("tag", "metrics-in")
            .put("listen", "127.0.0.1")
            .put("listen_port", METRICS_PROXY_PORT)
            .put(
                "users",
                JSONArray().put(
                    JSONObject()
                        .put("username", "metrics")
                        .put(
                            "password",
                            Base64.getUrlEncoder().withoutPadding()
                                .encodeToString(metricsCredential),
                        ),
                ),
            )
        inbounds.put(metricsSocksInbound)
        // Replaces whatever inbounds the node config had.
        config.put("inbounds", inbounds)

        // 3. Select the requested protocol as the default outbound.
        if (protocol.isNotEmpty() && protocol != "auto") {
            // A missing or non-object route is replaced by a new object holding only final.
            val route = config.optJSONObject("route") ?: JSONObject().also {
                config.put("route", it)
            }
            // The tag is not checked against the config's outbounds.
            route.put("final", protocol)
        }

        // Two-space indentation.
        return config.toString(2)
    }
}
