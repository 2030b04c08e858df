package com.talberix.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import com.talberix.R

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.TunOptions

import java.io.File
import java.util.concurrent.Executors

/**
 * Android `VpnService` runner for a served sing-box config.
 *
 * Lifecycle: [onStartCommand] runs the sing-box [BoxService] on a worker
 * thread and publishes lifecycle states (`connecting` → `connected` →
 * `idle`, or `error`) to [VpnStateBus]; [stopVpn] tears the tunnel down
 * and reports `idle`. [VpnPlatformInterface] owns the `VpnService` plumbing
 * libbox delegates to the host.
 */
class TalbeRixService : VpnService() {

    /**
     * One worker thread runs startBox, stopVpn and onDestroy teardown in the order they were
     * queued, so a teardown never overlaps a start.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Written on the worker thread and read on the main thread in onStartCommand.
     */
    @Volatile
    private var boxService: BoxService? = null

    /**
     * Set from openTun, which libbox calls during start, and closed on the worker thread in
     * tearDown.
     */
    @Volatile
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        // A second start request while the box runs is ignored rather than starting another
        // service.
        if (boxService != null) return START_STICKY

        // The notification goes up before the work is queued, so the service is in the foreground
        // while libbox starts.
        startForegroundNotification()
        executor.execute { startBox() }
        return START_STICKY
    }

    private fun startBox() {
        // A start queued while another was connecting finds the box it started here, where
        // onStartCommand could not see it yet.
        if (boxService != null) return
        VpnStateBus.emit(VpnStateBus.CONNECTING)

        // libbox is set up with its base, working and temp paths before
        // `newService` is called.
        Libbox.setup(
            SetupOptions().apply {
                basePath = filesDir.absolutePath
                workingPath = File(filesDir, WORKING_DIR).absolutePath
                tempPath = cacheDir.absolutePath
            },
        )

        // A missing config ends the attempt with an error state and stops the service; there is no
        // retry.
        val configFile = File(filesDir, CONFIG_FILE_NAME)
        if (!configFile.exists()) {
            Log.e("SingBox", "Config not found at ${configFile.absolutePath}")
            fail(getString(R.string.vpn_error_config_missing))
            return
        }

        try {
            val service = Libbox.newService(configFile.readText(), VpnPlatformInterface(this))
            try {
                service.start()
            } catch (e: Exception) {
                // A service that failed to start is closed, so it holds nothing.
                service.close()
                throw e
            }
            // Assigned only after start() returns, so a failed start leaves it null and a later
            // start request can try again.
            boxService = service
            ConnectionMetrics.startSession()
            VpnStateBus.emit(VpnStateBus.CONNECTED)
        } catch (e: Exception) {
            Log.e("SingBox", "Failed to start service: ${e.message}")
            fail(getString(R.string.vpn_error_start_failed))
        }
    }

    /**
     * Nothing is torn down here; onDestroy, triggered by stopSelf, queues tearDown.
     */
    private fun fail(message: String) {
        VpnStateBus.emit(VpnStateBus.ERROR, message)
        stopSelf()
    }

    private fun stopVpn() {
        // Queued behind any pending startBox, so a stop issued while connecting runs after the
        // start finishes.
        executor.execute {
            tearDown()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun tearDown() {
        // Repeat calls return early, so idle is emitted and the metrics session ended at most once
        // per session.
        if (boxService == null && tunInterface == null) return
        // The box is closed before the TUN descriptor it was handed.
        boxService?.close()
        boxService = null
        tunInterface?.close()
        tunInterface = null
        ConnectionMetrics.endSession()
        VpnStateBus.emit(VpnStateBus.IDLE)
    }

    /**
     * Builds and establishes the TUN interface described by [options],
     * returning its file descriptor. Called back by libbox through
     * [VpnPlatformInterface]; addresses come from [options], wildcard routes
     * and the DNS server are added when auto-route is on, and per-app scoping
     * comes from the include/exclude package lists.
     */
    @Throws(Exception::class)
    fun openTun(options: TunOptions): Int {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(options.mtu)

        val inet4 = options.inet4Address
        while (inet4.hasNext()) {
            val prefix = inet4.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val prefix = inet6.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.getAutoRoute()) {
            // Route all IPv4 and IPv6 traffic into the tunnel.
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
            // Resolve DNS through the server address libbox provides inside the TUN.
            builder.addDnsServer(options.dnsServerAddress.value)
        }

        addPackages(builder, options)

        // establish() returns null when the app is not prepared as the VPN; throwing reports the
        // failure back to libbox.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("VpnService.establish returned null")
        // Kept so tearDown can close the descriptor.
        tunInterface = descriptor
        return descriptor.fd
    }

    /**
     * Split-tunnel / app scoping. Android forbids mixing allowed and
     * disallowed applications on one builder, so:
     *  - include list present → `addAllowedApplication` only.
     *  - otherwise → `addDisallowedApplication` for each excluded entry, and
     *    this app itself is always excluded so its own traffic never loops
     *    into the TUN.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun addPackages(builder: Builder, options: TunOptions) {
        val includes = options.includePackage
        // A non-empty include list wins: excludes are ignored and this app is not added as
        // disallowed.
        if (includes.hasNext()) {
            while (includes.hasNext()) {
                builder.addAllowedApplication(includes.next())
            }
        } else {
            val excludes = options.excludePackage
            while (excludes.hasNext()) {
                // An app uninstalled since it was chosen is skipped; it has no traffic to exclude.
                try {
                    builder.addDisallowedApplication(excludes.next())
                } catch (e: PackageManager.NameNotFoundException) {
                    continue
                }
            }
            // Added after the exclude list, so this app is disallowed even when the list is empty.
            builder.addDisallowedApplication(packageName)
        }
    }

    private fun startForegroundNotification() {
        val appName = getString(R.string.app_name)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                appName,
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(appName)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setOngoing(true)
            .build()
        // From Android 14 a foreground service must be started with its type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onRevoke() {
        // The user revoked VPN permission out from under us: tear down cleanly
        // and emit idle so the UI reflects the real tunnel state.
        stopVpn()
    }

    /**
     * tearDown is queued before shutdown; shutdown still runs tasks already queued.
     */
    override fun onDestroy() {
        super.onDestroy()
        executor.execute { tearDown() }
        executor.shutdown()
    }

    companion object {
        /**
         * Sent to onStartCommand to stop the tunnel; it returns START_NOT_STICKY so the system
         * does not restart the service.
         */
        const val ACTION_STOP = "com.talberix.action.STOP"

        private const val NOTIFICATION_CHANNEL_ID = "talberix-status"
        private const val NOTIFICATION_ID = 1
        private const val WORKING_DIR = "singbox"

        /** Internal, app-private config file in filesDir. */
        private const val CONFIG_FILE_NAME = "singbox_config.json"
    }
}
