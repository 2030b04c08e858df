/*
 * Adapts Android services to the libbox platform callbacks. Socket protection and tun creation are
 * delegated to the service, and package and uid lookups go through the PackageManager.
 * startDefaultInterfaceMonitor registers a default-network callback whose events all pass through
 * notify. notify skips VPN-transport networks, resolves the kernel interface index, records
 * reportedNetwork and reports to libbox; onLost reads that field to switch to another usable
 * network or to report no interface. getInterfaces lists the Java interfaces and adds type and
 * metering from ConnectivityManager, matched by interface name.
 */
package com.talberix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.system.Os
import android.util.Log
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Bit values combined with `or` in goNetworkFlags; for example an up loopback interface yields 1 |
 * 32 | 4 = 37.
 */
private const val GO_FLAG_UP = 1 // net.FlagUp
private const val GO_FLAG_LOOPBACK = 4 // net.FlagLoopback
private const val GO_FLAG_POINT_TO_POINT = 8 // net.FlagPointToPoint
private const val GO_FLAG_MULTICAST = 16 // net.FlagMulticast
private const val GO_FLAG_RUNNING = 32 // net.FlagRunning

/**
 * Android implementation of libbox [PlatformInterface] backed by [TalbeRixService].
 * Wires FD protection for sing-box's dialer and tun creation through the service.
 */
class VpnPlatformInterface(private val service: TalbeRixService) : PlatformInterface {
    /**
     * Holds the callback registered by startDefaultInterfaceMonitor so
     * closeDefaultInterfaceMonitor can unregister that same object; it is null when no monitor is
     * registered.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /** The network we last reported to libbox, so detaching it can pick another underlay. */
    @Volatile
    private var reportedNetwork: Network? = null

    /**
     * Resolved on first use and reused for every later lookup.
     */
    private val connectivity: ConnectivityManager by lazy {
        service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Throwing when protect returns false passes the failure back to libbox, so it does not go on
     * to use a socket that VpnService has not excluded from the tun.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!service.protect(fd)) {
            throw IllegalStateException("VpnService.protect failed for fd $fd")
        }
    }

    override fun openTun(options: TunOptions): Int = service.openTun(options)

    override fun writeLog(message: String) {
        Log.d("SingBox", message)
    }

    override fun useProcFS(): Boolean = false

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int = throw UnsupportedOperationException("connection owner lookup is unsupported")

    /**
     * When several packages share the uid only the first is returned; a null or empty result
     * throws.
     */
    override fun packageNameByUid(uid: Int): String {
        val packages = service.packageManager.getPackagesForUid(uid)
        if (packages.isNullOrEmpty()) throw IllegalArgumentException("no package for uid $uid")
        return packages[0]
    }

    /**
     * PackageManager.getPackageUid throws NameNotFoundException for a package that is not
     * installed.
     */
    override fun uidByPackageName(packageName: String): Int =
        service.packageManager.getPackageUid(packageName, 0)

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun clearDNSCache() {
    }

    override fun underNetworkExtension(): Boolean = false

    override fun sendNotification(notification: Notification) {
    }

    override fun includeAllNetworks(): Boolean = false

    override fun systemCertificates(): StringIterator {
        return StringList(emptyList())
    }

    override fun readWIFIState(): WIFIState? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // All three events go through notify, which re-reads link properties and capabilities
            // from ConnectivityManager rather than using the values passed in.
            override fun onAvailable(n: Network) = notify(n, listener)

            override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) = notify(n, listener)

            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) =
                notify(n, listener)

            override fun onLost(n: Network) {
                // Only react to the network we last reported.
                if (n != reportedNetwork) return
                // Cleared before a replacement is chosen; notify sets it again only if the
                // replacement passes all of its checks.
                reportedNetwork = null
                // Pick the next usable underlay rather than detaching.
                val other = connectivity.allNetworks.firstOrNull { it != n && isUsableUnderlay(it) }
                // notify can still return early for the chosen network, for example when its index
                // lookup gives 0, leaving reportedNetwork null and sending no update. If no
                // network qualifies, an empty name with index -1 is sent instead.
                if (other != null) notify(other, listener)
                else listener.updateDefaultInterface("", -1, false, false)
            }
        }
        // Stored before registration so that closeDefaultInterfaceMonitor can find it.
        defaultNetworkCallback = callback
        // This callback follows only the default network, never another network that is up beside
        // it; this app's own traffic stays out of its tun, so its default is the underlay.
        connectivity.registerDefaultNetworkCallback(callback)
        // Reports the current active network right away; notify ignores it if it is a VPN or its
        // details cannot be read.
        connectivity.activeNetwork?.let { notify(it, listener) }
    }

    /** sing-box "auto detect interface" requires a real physical underlay, never our own tun. */
    private fun isUsableUnderlay(n: Network): Boolean {
        // Null capabilities, for example from a network that has already gone, count as unusable.
        val caps = connectivity.getNetworkCapabilities(n) ?: return false
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return connectivity.getLinkProperties(n)?.interfaceName != null
    }

    /** INTERNET + NOT_VPN, so the request never matches our own tun once established. */
    private fun underlyingNetworkRequest(): NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Does nothing when no callback is stored.
        defaultNetworkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        defaultNetworkCallback = null
    }

    /**
     * Interfaces with no matching active network, such as loopback, get type 3 and are reported as
     * not metered.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val described = describeActiveNetworks()
        val out = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            val desc = described[ni.name]
            out.add(
                io.nekohasekai.libbox.NetworkInterface().apply {
                    name = ni.name
                    index = ni.index
                    mtu = ni.mtu
                    // Each address becomes CIDR text through toCidr.
                    addresses = StringList(ni.interfaceAddresses.map { toCidr(it) })
                    flags = ni.goNetworkFlags()
                    type = desc?.type ?: 3
                    metered = desc?.isMetered ?: false
                },
            )
        }
        return NetworkInterfaceList(out)
    }

    private data class DescribedNetwork(val type: Int, val isMetered: Boolean)

    /** Interface type and metering of each active network, keyed by interface name. */
    @Suppress("DEPRECATION")
    private fun describeActiveNetworks(): Map<String, DescribedNetwork> =
        connectivity.allNetworks.mapNotNull { network ->
            val name = connectivity.getLinkProperties(network)?.interfaceName ?: return@mapNotNull null
            /**
             * Networks lacking link properties or capabilities are dropped; if two networks share
             * an interface name, toMap keeps the later one.
             */
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            name to DescribedNetwork(
                type = capabilities.interfaceTypeConstant(),
                isMetered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            )
        }.toMap()

    /** libbox interface type: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other. */
    private fun NetworkCapabilities.interfaceTypeConstant(): Int = when {
        // The first matching transport wins, so a network that has both Wi-Fi and cellular
        // transports maps to 0.
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
        else -> 3
    }

    /** Maps the Java interface state onto Go net.Flags bits, which libbox expects. */
    private fun NetworkInterface.goNetworkFlags(): Int {
        var flags = 0
        // Both the UP and RUNNING bits come from isUp alone.
        if (isUp) flags = flags or GO_FLAG_UP or GO_FLAG_RUNNING
        if (isLoopback) flags = flags or GO_FLAG_LOOPBACK
        if (isPointToPoint) flags = flags or GO_FLAG_POINT_TO_POINT
        if (supportsMulticast()) flags = flags or GO_FLAG_MULTICAST
        return flags
    }

    /**
     * IPv6 link-local host addresses can carry a scope suffix, which is stripped. For example,
     * fe80::1%wlan0 with prefix 64 becomes fe80::1/64. A null host address leaves only the slash
     * and prefix.
     */
    private fun toCidr(addr: InterfaceAddress): String =
        "${addr.address.hostAddress?.substringBefore('%') ?: ""}/${addr.networkPrefixLength}"

    /**
     * Produces the same format from a LinkAddress, using its prefixLength.
     */
    private fun toCidr(addr: LinkAddress): String =
        "${addr.address.hostAddress?.substringBefore('%') ?: ""}/${addr.prefixLength}"

    /**
     * Returns without reporting, and without touching reportedNetwork, when either lookup fails,
     * the network is a VPN, it has no interface name, or the index is 0.
     */
    private fun notify(network: Network, listener: InterfaceUpdateListener) {
        val lp = connectivity.getLinkProperties(network) ?: return
        val caps = connectivity.getNetworkCapabilities(network) ?: return
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
        val ifaceName = lp.interfaceName ?: return
        // if_nametoindex returns 0 for a name the kernel does not know, which the next check
        // rejects.
        val ifaceIndex = Os.if_nametoindex(ifaceName)
        if (ifaceIndex == 0) return
        reportedNetwork = network
        // Counts as expensive whenever NOT_METERED is absent; the last argument is always false.
        val isExpensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        listener.updateDefaultInterface(ifaceName, ifaceIndex, isExpensive, false)
    }
}
