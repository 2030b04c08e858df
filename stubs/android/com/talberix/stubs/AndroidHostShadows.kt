/*
 * Robolectric shadows standing in for the parts of Android that the JVM lacks (see
 * ../shared/HOST-NOTES.md): the VPN tun builder, per-UID traffic counters, a network's own
 * resolver and the kernel's interface index. They are registered in src/test/resources/robolectric.properties; the project's code
 * runs through them unchanged.
 */
package com.talberix.stubs

import android.net.Network
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowNetwork

/** Records the tun that VpnService.Builder would set up, and gives a descriptor for it. */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    class Tun {
        var mtu = 0
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val disallowedApps = mutableListOf<String>()
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val tun = Tun()

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { tun.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { tun.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { tun.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { tun.dnsServers += address }

    /** As on a device, an app that is not installed is refused with NameNotFoundException. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder.also { tun.disallowedApps += packageName }
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = tun
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The last tun established. */
        @JvmStatic
        var established: Tun? = null
    }
}

/** Per-UID counters: set ones, else this machine's loopback counters from /proc/net/dev. */
@Implements(TrafficStats::class)
class ShadowTrafficStats {
    companion object {
        @JvmStatic
        var receivedBytes: Long? = null

        @JvmStatic
        var sentBytes: Long? = null

        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int): Long = receivedBytes ?: loopback(0)

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int): Long = sentBytes ?: loopback(8)

        private fun loopback(column: Int): Long =
            File("/proc/net/dev").readLines().firstOrNull { it.trim().startsWith("lo:") }
                ?.substringAfter(':')?.trim()?.split(Regex("\\s+"))?.getOrNull(column)?.toLongOrNull()
                ?: TrafficStats.UNSUPPORTED.toLong()
    }
}

/** Robolectric's network, with the lookup that Network.getAllByName does on a device. */
@Implements(Network::class)
class ShadowNetworkResolver : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

/** The kernel's index of a network interface, by name, from this machine's interfaces; 0 if none. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowInterfaceIndex : ShadowLinux() {
    @Implementation
    fun if_nametoindex(name: String): Int = NetworkInterface.getByName(name)?.index ?: 0
}
