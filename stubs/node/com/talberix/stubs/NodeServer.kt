/*
 * Stand-in for a VPN node's QUIC endpoint, which cannot be had here: on a UDP port of this machine
 * it answers each long-header packet with a Version Negotiation packet (RFC 9000 §17.2.1):
 * version 0, the client's connection ids swapped, one supported version (QUIC v1).
 */
package com.talberix.stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class NodeServer(port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))

    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "node-$port") {
            val buffer = ByteArray(1500)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: IOException) {
                    break
                }
                val reply = versionNegotiation(buffer.copyOf(packet.length)) ?: continue
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    override fun close() = socket.close()

    private fun versionNegotiation(packet: ByteArray): ByteArray? {
        if (packet.size < 7 || packet[0].toInt() and 0x80 == 0) return null
        val dcidLength = packet[5].toInt() and 0xFF
        if (packet.size < 7 + dcidLength) return null
        val dcid = packet.copyOfRange(6, 6 + dcidLength)
        val scidLength = packet[6 + dcidLength].toInt() and 0xFF
        if (packet.size < 7 + dcidLength + scidLength) return null
        val scid = packet.copyOfRange(7 + dcidLength, 7 + dcidLength + scidLength)
        return byteArrayOf(0x80.toByte(), 0, 0, 0, 0, scid.size.toByte()) + scid +
            byteArrayOf(dcid.size.toByte()) + dcid + byteArrayOf(0, 0, 0, 1)
    }
}
