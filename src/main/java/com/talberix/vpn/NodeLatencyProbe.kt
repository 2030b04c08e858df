package com.talberix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.SecureRandom

/**
 * Measures QUIC round-trip latency to a node with a QUIC **Version
 * Negotiation** probe (RFC 9000 §6).
 *
 * A long-header packet with a reserved, unsupported version is sent; a QUIC
 * server answers with a Version Negotiation packet, and the time to receive
 * it is the RTT.
 *
 * Input: the server host + port, plus a [Context] used to find the underlying
 * non-VPN [Network], so the probe socket is bound past a running TUN.
 *
 * Output: round-trip latency in whole milliseconds, or [UNAVAILABLE] when no
 * underlying network exists or the node does not answer the probe. The probe
 * sends [ATTEMPTS] packets and returns the **lowest** RTT, so a single
 * dropped datagram does not read as "node down".
 */
object NodeLatencyProbe {

    /** Returned when no usable Version Negotiation reply arrives. */
    private const val UNAVAILABLE = -1

    /**
     * Per receive; with two attempts a silent node costs about 3000 ms plus name lookup.
     */
    private const val TIMEOUT_MS = 1500
    private const val ATTEMPTS = 2
    private val random = SecureRandom()

    /** QUIC requires a ≥1200-byte Initial datagram; we use exactly the minimum. */
    private const val PACKET_SIZE = 1200

    private const val CONNECTION_ID_SIZE = 8

    /** Smallest VN we accept: type + version + 2 CID lengths + 2 CIDs + 1 version. */
    private const val RESPONSE_MIN_SIZE = 1 + 4 + 1 + CONNECTION_ID_SIZE + 1 + CONNECTION_ID_SIZE + 4

    fun measure(context: Context, host: String, port: Int): Int {
        // Bad input returns UNAVAILABLE without touching the network.
        if (host.isBlank() || port !in 1..65535) return UNAVAILABLE
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return UNAVAILABLE
        val network = underlyingNetwork(cm) ?: return UNAVAILABLE
        return try {
            // Resolved through the underlying network so the lookup bypasses the TUN; only the
            // first address is probed.
            val address = network.getAllByName(host).firstOrNull() ?: return UNAVAILABLE
            DatagramSocket().use { socket ->
                network.bindSocket(socket) // pin to wifi/cellular, bypass the TUN
                // A connected socket only receives datagrams from this address and port.
                socket.connect(InetSocketAddress(address, port))
                socket.soTimeout = TIMEOUT_MS
                var best = UNAVAILABLE
                repeat(ATTEMPTS) {
                    val rtt = probeOnce(socket)
                    // Keeps the lowest successful RTT; one lost attempt leaves the other's value.
                    if (rtt != UNAVAILABLE && (best == UNAVAILABLE || rtt < best)) best = rtt
                }
                best
            }
        } catch (_: Exception) {
            UNAVAILABLE
        }
    }

    /** Best non-VPN network with internet access, preferring Wi-Fi over cellular. */
    private fun underlyingNetwork(cm: ConnectivityManager): Network? =
        cm.allNetworks
            .mapNotNull { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    return@mapNotNull null
                }
                // Wi-Fi ranks 2, cellular 1, others 0; maxByOrNull gives the first of equal ranks
                // and null when none qualify.
                network to when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    else -> 0
                }
            }
            .maxByOrNull { it.second }
            ?.first

    /** Sends one VN-probing Initial and times the VN reply; [UNAVAILABLE] on timeout. */
    private fun probeOnce(socket: DatagramSocket): Int {
        return try {
            // Fresh connection IDs per attempt, so a late reply to the previous attempt fails the
            // ID match.
            val destinationCid = ByteArray(CONNECTION_ID_SIZE).also(random::nextBytes)
            val sourceCid = ByteArray(CONNECTION_ID_SIZE).also(random::nextBytes)
            // First byte 0xC0: long header (0x80) | fixed bit (0x40), packet type Initial.
            // Followed by the reserved version 0x1a2a3a4a that elicits Version Negotiation.
            val packet = ByteArray(PACKET_SIZE)
            // Layout: byte 0 type, bytes 1-4 version, 5 DCID length, 6-13 DCID, 14 SCID length,
            // 15-22 SCID, zeros to 1200.
            packet[0] = 0xC0.toByte()
            packet[1] = 0x1a
            packet[2] = 0x2a
            packet[3] = 0x3a
            packet[4] = 0x4a
            packet[5] = CONNECTION_ID_SIZE.toByte()
            destinationCid.copyInto(packet, 6)
            packet[14] = CONNECTION_ID_SIZE.toByte()
            sourceCid.copyInto(packet, 15)

            val start = SystemClock.elapsedRealtimeNanos()
            socket.send(DatagramPacket(packet, packet.size))
            // Replies longer than 1200 bytes are truncated; the checks use datagram.length.
            val response = ByteArray(PACKET_SIZE)
            val datagram = DatagramPacket(response, response.size)
            socket.receive(datagram)

            if (!isVersionNegotiation(response, datagram.length, destinationCid, sourceCid)) {
                UNAVAILABLE
            } else {
                // Example: 12,345,678 ns elapsed gives 12 ms; a sub-millisecond reply gives 0,
                // raised to 1 below.
                val rttMs = ((SystemClock.elapsedRealtimeNanos() - start) / 1_000_000L).toInt()
                rttMs.coerceAtLeast(1) // never report 0 ms for a received reply
            }
        } catch (_: Exception) {
            // SocketTimeoutException (no reply), PortUnreachable, reset — all "no".
            UNAVAILABLE
        }
    }

    /**
     * RFC 9000 §17.2.1: a Version Negotiation packet has the long-header bit set,
     * a zero version field, and echoes the client's CIDs with their roles
     * SWAPPED (the server's SCID is our DCID; the server's DCID is our SCID).
     */
    private fun isVersionNegotiation(
        response: ByteArray,
        length: Int,
        ourOriginalDestinationCid: ByteArray,
        ourSourceCid: ByteArray,
    ): Boolean {
        // 1 + 4 + 1 + 8 + 1 + 8 + 4 = 27 bytes.
        if (length < RESPONSE_MIN_SIZE) return false
        if (response[0].toInt() and 0x80 == 0) return false
        // Version field must be all zero.
        if (!response.sliceArray(1..4).all { it == 0.toByte() }) return false
        var offset = 5
        // Masking turns the signed byte into 0..255.
        val dcidLength = response[offset++].toInt() and 0xFF
        if (dcidLength != CONNECTION_ID_SIZE) return false
        // The reply's DCID must equal the SCID we sent.
        if (!response.sliceArray(offset until offset + CONNECTION_ID_SIZE)
                .contentEquals(ourSourceCid)
        ) {
            return false
        }
        offset += CONNECTION_ID_SIZE
        val scidLength = response[offset++].toInt() and 0xFF
        if (scidLength != CONNECTION_ID_SIZE) return false
        return response.sliceArray(offset until offset + CONNECTION_ID_SIZE)
            .contentEquals(ourOriginalDestinationCid)
    }
}
