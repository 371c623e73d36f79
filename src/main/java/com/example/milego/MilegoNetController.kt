/*
 * Reports whether a ping URL can be reached over Wi-Fi, with each report delivered on the main
 * thread. A Wi-Fi network callback keeps track of candidate networks and probes each newly
 * available one on a single-thread executor. A scheduled loop probes once per tick, through the
 * confirmed network, else the candidate, else the default route. A network that answers is bound
 * as the process default and is unbound when it is lost or after repeated failures. stop cancels
 * the loop, unregisters the callback, resets all state and shuts down both executors, which start
 * recreates.
 */
package com.example.milego

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.Executors

class MilegoNetController(
    context: Context,
    private val pingUrl: String
) {
    private val appCtx = context.applicationContext
    private val cm = appCtx.getSystemService(ConnectivityManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Both executors are var so start can replace the ones that stop shut down.
     */
    private var io = Executors.newSingleThreadExecutor()
    private var scheduler = Executors.newSingleThreadScheduledExecutor()

    private var cb: ConnectivityManager.NetworkCallback? = null
    private var task: ScheduledFuture<*>? = null
    /**
     * Set while a loop tick is probing; a tick that finds it already set returns at once.
     */
    private val busy = AtomicBoolean(false)

    /**
     * The network confirmed by a successful probe and bound to the process.
     */
    private var milegoNet: Network? = null
    /**
     * The latest Wi-Fi network seen by the callback, tried when none is confirmed yet.
     */
    private var candidateWifi: Network? = null
    private var lastOk = false
    /**
     * Counts failed loop ticks in a row: ok, fail (streak 1, nothing posted), fail (streak 2,
     * false posted), then a success resets it to 0.
     */
    private var failStreak = 0

    /**
     * Calling start twice is harmless, because registerCallback and startPingLoop return early
     * when cb or task is already set.
     */
    fun start(onReachable: (Boolean) -> Unit) {
        if (io.isShutdown) io = Executors.newSingleThreadExecutor()
        if (scheduler.isShutdown) scheduler = Executors.newSingleThreadScheduledExecutor()
        registerCallback(onReachable)
        startPingLoop(onReachable)
    }

    fun stop() {
        // cancel(true) interrupts a running tick, whose interrupt checks then drop its result.
        task?.cancel(true)
        task = null
        busy.set(false)

        cb?.let { cm.unregisterNetworkCallback(it) }
        cb = null

        unbindProcess()
        milegoNet = null
        candidateWifi = null
        lastOk = false
        failStreak = 0

        // shutdownNow also interrupts a pending onAvailable probe, so it neither binds nor
        // reports.
        try { io.shutdownNow() } catch (_: Exception) {}
        try { scheduler.shutdownNow() } catch (_: Exception) {}
    }

    private fun registerCallback(onReachable: (Boolean) -> Unit) {
        if (cb != null) return

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                candidateWifi = network
                // The probe runs on io so network I/O with its timeouts and retries never blocks
                // the callback.
                io.execute {
                    // The interrupt check keeps a probe cut short by stop from binding or
                    // reporting.
                    if (pingVia(network, pingUrl, 700) && !Thread.currentThread().isInterrupted) {
                        milegoNet = network
                        bindProcess(network)
                        post(onReachable, true)
                    }
                }
            }

            override fun onLost(network: Network) {
                // Only the loss of the confirmed network is reported; losing an unconfirmed
                // candidate just clears it.
                if (milegoNet == network) {
                    milegoNet = null
                    lastOk = false
                    unbindProcess()
                    post(onReachable, false)
                }
                if (candidateWifi == network) candidateWifi = null
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Any Wi-Fi network whose capabilities change becomes the candidate, whether or
                // not it is the confirmed one.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    candidateWifi = network
                }
            }
        }
        cm.registerNetworkCallback(req, cb!!)
    }

    // Pings once a second; reachability is reported lost only after two failures in a row.
    private fun startPingLoop(onReachable: (Boolean) -> Unit) {
        if (task != null) return
        task = scheduler.scheduleAtFixedRate({
            if (!busy.compareAndSet(false, true)) return@scheduleAtFixedRate
            try {
                // Prefers the confirmed network, then the candidate; with neither, pingDirect uses
                // whatever route the process has.
                val net = milegoNet ?: candidateWifi
                val ok = if (net != null) pingVia(net, pingUrl, 700) else pingDirect(pingUrl, 700)
                // An interrupted tick has been cancelled by stop, so its result is dropped without
                // touching state.
                if (Thread.currentThread().isInterrupted) return@scheduleAtFixedRate

                if (ok) {
                    failStreak = 0
                    if (!lastOk) {
                        lastOk = true
                        post(onReachable, true)
                    }
                    // A candidate that answers is promoted to confirmed and bound, just as
                    // onAvailable does.
                    if (milegoNet == null && net != null) {
                        milegoNet = net
                        bindProcess(net)
                    }
                } else {
                    failStreak++
                    if (failStreak >= 2 && lastOk) {
                        lastOk = false
                        unbindProcess()
                        milegoNet = null
                        post(onReachable, false)
                    }
                }
            } finally {
                busy.set(false)
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    /**
     * Posting to the main looper lets the caller's callback touch UI directly.
     */
    private fun post(onReachable: (Boolean) -> Unit, ok: Boolean) {
        main.post { onReachable(ok) }
    }

    /**
     * API 23 and later use bindProcessToNetwork; older releases use the deprecated static call,
     * with the same effect of routing the process's connections through network.
     */
    private fun bindProcess(network: Network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(network)
        } else {
            @Suppress("DEPRECATION")
            ConnectivityManager.setProcessDefaultNetwork(network)
        }
    }

    private fun unbindProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(null)
        } else {
            @Suppress("DEPRECATION")
            ConnectivityManager.setProcessDefaultNetwork(null)
        }
    }

    /**
     * Makes up to two GET attempts with the given connect and read timeouts, returning true on any
     * 2xx code. Any exception or other code counts as a failure and is followed by a 150 ms pause.
     * An interrupt during the pause restores the flag and returns false at once.
     */
    private fun pingVia(network: Network, urlStr: String, timeoutMs: Int): Boolean {
        for (i in 0..1) {
            try {
                try {
                    val conn = (network.openConnection(URL(urlStr)) as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = timeoutMs
                        readTimeout = timeoutMs
                        useCaches = false
                    }
                    // disconnect runs in finally, so the connection is released even when connect
                    // or responseCode throws.
                    val code = try { conn.connect(); conn.responseCode } finally { conn.disconnect() }
                    if (code in 200..299) return true
                } catch (_: Exception) {}
                Thread.sleep(150)
            } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return false }
        }
        return false
    }

    /**
     * Works the same as pingVia but opens the connection through URL.openConnection, so it follows
     * the process binding or the default network.
     */
    private fun pingDirect(urlStr: String, timeoutMs: Int): Boolean {
        for (i in 0..1) {
            try {
                try {
                    val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = timeoutMs
                        readTimeout = timeoutMs
                        useCaches = false
                    }
                    val code = try { conn.connect(); conn.responseCode } finally { conn.disconnect() }
                    if (code in 200..299) return true
                } catch (_: Exception) {}
                Thread.sleep(150)
            } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return false }
        }
        return false
    }
}
