package com.talberix.vpn

/** Persisted VPN settings (kill switch, split tunnel, auto-connect). */
data class VpnSettings(
    val killSwitch: Boolean,
    val splitTunnel: Boolean,
    val splitTunnelApps: List<String>,
    val autoConnect: Boolean,
)
