package com.talberix.vpn

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONException
import org.json.JSONObject

/**
 * Session traffic counters and connection-quality measurement for the native
 * VPN service.
 *
 * Traffic comes from the per-UID RX/TX byte counters, minus the reading
 * captured when the session began.
 *
 * Latency is the time taken to open a TCP connection to 1.1.1.1:443 through
 * the `metrics-in` SOCKS inbound of the sing-box config.
 */
object ConnectionMetrics {

  private const val CONFIG_FILE_NAME = "singbox_config.json"
  private const val LATENCY_TIMEOUT_MS = 4_000

  /** Returned when the latency could not be measured. */
  const val LATENCY_UNAVAILABLE = -1

  /** TrafficStats.UNSUPPORTED: the platform gave no counter for the UID. */
  private const val UNSUPPORTED_COUNTER = TrafficStats.UNSUPPORTED.toLong()

  private data class Counters(val receivedBytes: Long, val sentBytes: Long)

  /** Where the device's own metrics inbound listens, and the credentials for it. */
  private data class MetricsProxy(val port: Int, val username: String, val password: String)

  @Volatile
  private var sessionBaseline: Counters? = null

  /**
   * Capture the counters when the VPN session starts, as the baseline for the
   * session deltas.
   */
  fun startSession() {
    sessionBaseline = readCounters()
  }

  fun endSession() {
    sessionBaseline = null
  }

  /**
   * Current traffic counters as a JSON string for the JS bridge: the absolute
   * per-UID readings plus, while a session is active, the session deltas
   * (`sessionReceivedBytes` / `sessionSentBytes`). Null when traffic
   * statistics are unsupported.
   */
  fun trafficCounters(): String? {
    val current = readCounters() ?: return null
    val payload = JSONObject()
      .put("receivedBytes", current.receivedBytes)
      .put("sentBytes", current.sentBytes)
    val baseline = sessionBaseline ?: return payload.toString()
    return payload
      .put("sessionReceivedBytes", (current.receivedBytes - baseline.receivedBytes).coerceAtLeast(0L))
      .put("sessionSentBytes", (current.sentBytes - baseline.sentBytes).coerceAtLeast(0L))
      .toString()
  }

  private fun readCounters(): Counters? {
    val uid = Process.myUid()
    val received = TrafficStats.getUidRxBytes(uid)
    val sent = TrafficStats.getUidTxBytes(uid)
    return if (received == UNSUPPORTED_COUNTER || sent == UNSUPPORTED_COUNTER) {
      null
    } else {
      Counters(received, sent)
    }
  }

  /**
   * Blocking TCP connect round-trip time in milliseconds through the metrics
   * SOCKS inbound; call off the main thread. Returns [LATENCY_UNAVAILABLE]
   * when the config has no metrics inbound or an I/O error occurs.
   */
  fun measureLatencyMs(context: Context): Int {
    val metricsProxy = metricsProxy(context) ?: return LATENCY_UNAVAILABLE
    return try {
      Socket().use { socket ->
        // Connect to the local inbound, bounded at 4 s; the same timeout then
        // applies to the reads of the SOCKS handshake below.
        socket.connect(InetSocketAddress("127.0.0.1", metricsProxy.port), LATENCY_TIMEOUT_MS)
        socket.soTimeout = LATENCY_TIMEOUT_MS
        val startedAt = SystemClock.elapsedRealtime()
        connectThroughProxy(socket, metricsProxy)
        (SystemClock.elapsedRealtime() - startedAt).toInt()
      }
    } catch (error: IOException) {
      LATENCY_UNAVAILABLE
    }
  }

  /** Read the `metrics-in` inbound from the saved config. */
  private fun metricsProxy(context: Context): MetricsProxy? {
    val configFile = File(context.filesDir, CONFIG_FILE_NAME)
    if (!configFile.exists()) return null
    return try {
      val config = JSONObject(configFile.readText())
      val inbounds = config.optJSONArray("inbounds") ?: return null
      for (index in 0 until inbounds.length()) {
        val inbound = inbounds.optJSONObject(index) ?: continue
        if (inbound.optString("tag") != "metrics-in") continue
        val user = inbound.optJSONArray("users")?.optJSONObject(0) ?: return null
        return MetricsProxy(
          port = inbound.optInt("listen_port"),
          username = user.optString("username"),
          password = user.optString("password"),
        )
      }
      null
    } catch (error: IOException) {
      null
    } catch (error: JSONException) {
      null
    }
  }

  /**
   * Run a SOCKS5 handshake with username/password auth and a TCP CONNECT to
   * 1.1.1.1:443 over [socket], leaving it ready for payload.
   */
  private fun connectThroughProxy(socket: Socket, proxy: MetricsProxy) {
    val input = DataInputStream(socket.getInputStream())
    val output = DataOutputStream(socket.getOutputStream())

    // Greeting: version 5, one method, username/password (0x02); the proxy must select it.
    output.write(byteArrayOf(0x05, 0x01, 0x02))
    output.flush()
    if (!(input.readUnsignedByte() == 0x05 && input.readUnsignedByte() == 0x02)) {
      throw IOException("Metrics proxy authentication is unavailable")
    }
    val username = proxy.username.toByteArray(Charsets.UTF_8)
    val password = proxy.password.toByteArray(Charsets.UTF_8)
    output.writeByte(0x01)
    output.writeByte(username.size)
    output.write(username)
    output.writeByte(password.size)
    output.write(password)
    output.flush()
    if (!(input.readUnsignedByte() == 0x01 && input.readUnsignedByte() == 0x00)) {
      throw IOException("Metrics proxy authentication failed")
    }

    // CONNECT request for 1.1.1.1:443: version 5, CONNECT, reserved, IPv4 address type.
    output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01))
    output.write(InetAddress.getByName("1.1.1.1").address)
    output.writeShort(443)
    output.flush()
    if (!(input.readUnsignedByte() == 0x05 && input.readUnsignedByte() == 0x00)) {
      throw IOException("Metrics proxy connection failed")
    }

    // Reply ends with the bound address; drain it so the stream is clean.
    input.readUnsignedByte() // reserved
    val addressToRead = when (input.readUnsignedByte()) {
      0x01 -> 4 // IPv4
      0x04 -> 16 // IPv6
      0x03 -> input.readUnsignedByte() // domain: one length byte, then the name
      else -> throw IOException("Metrics proxy returned an invalid address")
    }
    input.readFully(ByteArray(addressToRead + 2)) // address + port
  }
}
