/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox). The real library is built from Go, is
 * not served by any registry and cannot run on the JVM; this file has only the members that
 * TalbeRixService and VpnPlatformInterface use. A started service reads its config's tun inbound
 * and opens the tun through the platform interface, starts the default-interface monitor and
 * serves the config's socks inbounds (SocksInbound.kt); it routes no packets through the tun.
 */
package io.nekohasekai.libbox

import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    fun setup(options: SetupOptions) {
        File(options.workingPath).mkdirs()
    }

    /** Throws when [config] is not a JSON object. */
    fun newService(config: String, platformInterface: PlatformInterface): BoxService =
        BoxService(JSONObject(config), platformInterface)
}

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
}

class BoxService internal constructor(
    private val config: JSONObject,
    private val platform: PlatformInterface,
) {
    private val monitor = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(
            interfaceName: String,
            interfaceIndex: Int,
            isExpensive: Boolean,
            isConstrained: Boolean,
        ) {
            platform.writeLog("default interface: $interfaceName ($interfaceIndex)${if (isExpensive) ", metered" else ""}")
        }
    }
    private val socksInbounds = mutableListOf<SocksInbound>()

    /** Throws when the config has no tun inbound, a socks inbound cannot listen or the tun fails. */
    fun start() {
        val inbounds = objects(config.optJSONArray("inbounds"))
        val tun = inbounds.firstOrNull { it.optString("type") == "tun" }
            ?: throw IllegalArgumentException("config has no tun inbound")
        val direct = objects(config.optJSONArray("outbounds")).firstOrNull { it.optString("type") == "direct" }
        try {
            inbounds.filter { it.optString("type") == "socks" }
                .forEach { socksInbounds.add(SocksInbound(it, direct)) }
            platform.openTun(TunOptions(tun))
        } catch (e: Exception) {
            socksInbounds.forEach { it.close() }
            socksInbounds.clear()
            throw e
        }
        platform.startDefaultInterfaceMonitor(monitor)
    }

    fun close() {
        socksInbounds.forEach { it.close() }
        socksInbounds.clear()
        platform.closeDefaultInterfaceMonitor(monitor)
    }
}

internal fun objects(array: JSONArray?): List<JSONObject> =
    (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }

private fun strings(array: JSONArray?): List<String> =
    (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

/** The tun of a config's tun inbound. */
class TunOptions internal constructor(private val tun: JSONObject) {
    private val addresses = strings(tun.optJSONArray("address"))

    val mtu: Int get() = tun.optInt("mtu", 9000)
    val inet4Address: RoutePrefixIterator get() = prefixes(addresses.filter { ':' !in it })
    val inet6Address: RoutePrefixIterator get() = prefixes(addresses.filter { ':' in it })

    fun getAutoRoute(): Boolean = tun.optBoolean("auto_route")

    /** DNS inside the tun: the address after the first IPv4 one, as the tun's peer. */
    val dnsServerAddress: StringBox
        get() {
            val first = InetAddress.getByName(addresses.first { ':' !in it }.substringBefore('/'))
            val next = BigInteger(1, first.address).inc().toByteArray().takeLast(4).toByteArray()
            return StringBox(InetAddress.getByAddress(next).hostAddress!!)
        }

    val includePackage: StringIterator get() = ListIterator(strings(tun.optJSONArray("include_package")))
    val excludePackage: StringIterator get() = ListIterator(strings(tun.optJSONArray("exclude_package")))

    private fun prefixes(cidrs: List<String>) = object : RoutePrefixIterator {
        private val items = cidrs.map { RoutePrefix(it) }.iterator()
        override fun hasNext(): Boolean = items.hasNext()
        override fun next(): RoutePrefix = items.next()
    }

    private class ListIterator(list: List<String>) : StringIterator {
        private val items = list.iterator()
        override fun hasNext(): Boolean = items.hasNext()
        override fun next(): String = items.next()
    }
}

class RoutePrefix internal constructor(cidr: String) {
    private val address = cidr.substringBefore('/')
    private val prefix = cidr.substringAfter('/').toInt()

    fun address(): String = address
    fun prefix(): Int = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

class StringBox(val value: String)

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var mtu: Int = 0
    var addresses: StringIterator? = null
    var flags: Int = 0
    var type: Int = 0
    var metered: Boolean = false
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface LocalDNSTransport

class Notification

class WIFIState

/** What the host does for libbox. */
interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun writeLog(message: String)
    fun useProcFS(): Boolean
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int
    fun packageNameByUid(uid: Int): String
    fun uidByPackageName(packageName: String): Int
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun clearDNSCache()
    fun underNetworkExtension(): Boolean
    fun sendNotification(notification: Notification)
    fun includeAllNetworks(): Boolean
    fun systemCertificates(): StringIterator
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport?
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
}
