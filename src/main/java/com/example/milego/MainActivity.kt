/*
 * Finds a MileGO device on the local Wi-Fi and shows its web interface in a WebView behind an
 * entry overlay. A Wi-Fi network callback binds the process to that network and starts mDNS
 * discovery and a once-per-second ping loop. The loop tries candidate base URLs in priority order
 * and, when none answers, falls back to probing hosts .1 to .254 of the local subnet. Discovery,
 * the ping loop and the scan all write the same Compose state fields on the UI thread, and the
 * composable reads them to decide what to show and where to load. The last working non-AP address
 * is saved in shared preferences so it is tried early after a restart.
 */
package com.example.milego

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.milego.ui.theme.MileGOTheme
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle pairing matters: onStart registers the network callback and onStop undoes it along
 * with discovery and the process binding. onResume starts the ping loop. onDestroy shuts down both
 * executors, so the activity cannot restart its timers after that.
 */
class MainActivity : ComponentActivity() {

    private lateinit var cm: ConnectivityManager
    private lateinit var nsd: NsdManager
    /**
     * Non-null exactly while registered, which lets registerWifiCallback ignore repeat calls.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Remembered so onLost only unbinds when the lost network is the one the process is currently
     * bound to.
     */
    private var boundWifiNetwork: Network? = null

    /**
     * Both values can be overridden through system properties. Hint entries are split on commas
     * without trimming, so spaces in the property become part of the URL.
     */
    private val apBase = System.getProperty("milego.baseUrl", "http://192.168.4.1")
    private val staHintBases = System.getProperty("milego.staHints")?.split(",") ?: listOf(
        "http://192.168.1.10", "http://192.168.1.11", "http://192.168.1.12",
        "http://192.168.0.10", "http://192.168.0.11", "http://192.168.0.12"
    )

    /**
     * Set from the composable on creation and on every recomposition. loadHome silently does
     * nothing while it is still null.
     */
    var webViewRef: WebView? = null

    private val prefs by lazy { getSharedPreferences("milego_prefs", Context.MODE_PRIVATE) }
    private val KEY_LAST_STA_BASE = "last_sta_base"

    val reachable = mutableStateOf(false)        // /ping OK
    val entered = mutableStateOf(false)          // has user pressed ENTER?
    val activeBaseUrl = mutableStateOf(apBase)   // ĐANG dùng để load
    val discoveredBaseUrl = mutableStateOf<String?>(null)

    /**
     * Single thread shared by the ping ticks and the delayed reset of scanBusy, so those two never
     * run concurrently with each other.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var pingTask: ScheduledFuture<*>? = null
    /**
     * Guards against a tick starting while the previous one is still probing. With several
     * candidates at 700 ms each, one tick can easily exceed the 1 s period.
     */
    private val pingBusy = AtomicBoolean(false)

    private val discovering = AtomicBoolean(false)
    /**
     * Allows only one NSD resolve at a time. Services found while a resolve is in progress are
     * dropped, not queued.
     */
    private val resolving = AtomicBoolean(false)
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Previous tick's reachability, read and written only on the UI thread. It is used to detect
     * the unreachable-to-reachable edge.
     */
    private var lastReachable = false

    private var lastScanStartedMs = 0L
    /**
     * 24 worker threads for the 254 subnet probes. With 350 ms connect timeouts, that is about 11
     * rounds, or roughly four seconds for a full sweep of silent hosts.
     */
    private val scanExecutor = Executors.newFixedThreadPool(24)
    private val scanBusy = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cm = getSystemService(ConnectivityManager::class.java)
        nsd = getSystemService(NsdManager::class.java)

        setContent {
            MileGOTheme {
                // Only plain values are passed down. Reading the .value of the mutable states here
                // makes Compose recompose whenever discovery or pinging changes them.
                MilegoWebPanel(
                    reachable = reachable.value,
                    entered = entered.value,
                    activeUrl = activeBaseUrl.value,
                    onContinue = {
                        entered.value = true
                        loadHome()
                    },
                    onWebViewReady = { wv -> webViewRef = wv }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        registerWifiCallback()
    }

    override fun onStop() {
        super.onStop()
        // Stops the periodic probes first, so no tick runs against a network that is about to be
        // unbound.
        stopPingLoop()
        unregisterWifiCallback()
        stopDiscovery()
        unbindProcessNetwork()
    }

    override fun onResume() {
        super.onResume()
        // A no-op if the loop is already scheduled, because onAvailable may have started it first.
        startPingLoop()                 // mở lại check khi quay về
        webViewRef?.onResume()
    }

    override fun onPause() {
        webViewRef?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        webViewRef?.destroy()
        try { scheduler.shutdownNow() } catch (_: Exception) {}
        try { scanExecutor.shutdownNow() } catch (_: Exception) {}
    }

    // -------------------- WiFi binding + discovery --------------------

    private fun registerWifiCallback() {
        // Makes a second onStart without an intervening onStop harmless instead of registering a
        // duplicate callback.
        if (netCb != null) return

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        netCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding the whole process routes every later socket through this Wi-Fi network,
                // including the HttpURLConnection probes. That keeps pings off mobile data when
                // the device network has no internet.
                bindProcessTo(network)
                restartDiscovery()
                startPingLoop()
            }

            override fun onLost(network: Network) {
                // Another Wi-Fi network may be lost while a different one stays bound, so only the
                // matching one is released.
                if (boundWifiNetwork == network) unbindProcessNetwork()

                // Callbacks arrive off the main thread, so Compose state is reset on the UI
                // thread. The address falls back to the AP default, and the user must press
                // continue again.
                runOnUiThread {
                    reachable.value = false
                    entered.value = false
                    lastReachable = false
                    discoveredBaseUrl.value = null
                    activeBaseUrl.value = apBase
                }
                stopDiscovery()
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Re-binds on each capability change of a Wi-Fi network. In practice the most
                // recently reported Wi-Fi network wins.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) bindProcessTo(network)
            }
        }

        cm.registerNetworkCallback(req, netCb!!)
    }

    private fun unregisterWifiCallback() {
        netCb?.let { cm.unregisterNetworkCallback(it) }
        netCb = null
    }

    private fun bindProcessTo(network: Network) {
        boundWifiNetwork = network
        // API 23 and later use bindProcessToNetwork. Older releases use the deprecated static
        // equivalent with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cm.bindProcessToNetwork(network)
        else @Suppress("DEPRECATION") ConnectivityManager.setProcessDefaultNetwork(network)
    }

    private fun unbindProcessNetwork() {
        boundWifiNetwork = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cm.bindProcessToNetwork(null)
        else @Suppress("DEPRECATION") ConnectivityManager.setProcessDefaultNetwork(null)
    }

    private fun restartDiscovery() {
        stopDiscovery()
        startDiscovery()
    }

    private fun acquireMulticastLock() {
        // Skips creating a second lock while one is held. Without a multicast lock, Android Wi-Fi
        // may filter the mDNS packets that discovery depends on.
        if (multicastLock?.isHeld == true) return
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wifi.createMulticastLock("milego-mdns").apply {
            setReferenceCounted(true)
            acquire()
        }
    }

    private fun releaseMulticastLock() {
        try {
            // release on a lock that is no longer held throws, hence the isHeld check and the
            // swallowed exception.
            multicastLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
        multicastLock = null
    }

    private fun startDiscovery() {
        // The flag is set before the listener exists, so concurrent callers cannot start two
        // discoveries. Each failure path below clears it again.
        if (!discovering.compareAndSet(false, true)) return
        acquireMulticastLock()

        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                discovering.set(false)
                releaseMulticastLock()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                discovering.set(false)
                releaseMulticastLock()
            }

            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                val name = (serviceInfo.serviceName ?: "").lowercase()
                val type = (serviceInfo.serviceType ?: "").lowercase()

                // resolve vài type để chắc ăn
                val isMilegoType = type.contains("_milego._tcp") || type.contains("_http._tcp")
                // Both a matching type and a name starting with "milego" are required. For
                // example, a service named "MileGO-Kitchen" of type _http._tcp passes, and
                // "printer" does not.
                val isMilegoName = name == "milego" || name.startsWith("milego")
                if (!isMilegoType || !isMilegoName) return

                if (!resolving.compareAndSet(false, true)) return

                try {
                    nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            resolving.set(false)
                        }

                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            resolving.set(false)

                            val host = resolved.host
                            // A missing or zero port falls back to HTTP's 80.
                            val port = if (resolved.port > 0) resolved.port else 80
                            val hostAddr = host?.hostAddress ?: ""
                            if (hostAddr.isBlank()) return

                            val urlHost = if (host is Inet6Address) "[$hostAddr]" else hostAddr
                            val base = "http://$urlHost:$port"

                            // A resolved address takes priority immediately: it becomes the active
                            // base, is saved for next time, and reloads the page only if the user
                            // has already entered.
                            runOnUiThread {
                                discoveredBaseUrl.value = base
                                activeBaseUrl.value = base
                                saveLastStaBase(base)

                                if (entered.value) loadHome()
                            }
                        }
                    })
                } catch (_: Exception) {
                    resolving.set(false)
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val name = (serviceInfo.serviceName ?: "").lowercase()
                val isMilego = (name == "milego" || name.startsWith("milego"))
                // Losing the advertised service resets everything to the AP default and hides the
                // web page behind the overlay again.
                if (isMilego) {
                    runOnUiThread {
                        discoveredBaseUrl.value = null
                        activeBaseUrl.value = apBase
                        reachable.value = false
                        entered.value = false
                        lastReachable = false
                    }
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {}
        }

        try {
            // Only _http._tcp is browsed. The _milego._tcp check above therefore only matters if
            // that type string appears within results of this browse.
            nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener!!)
        } catch (_: Exception) {
            discovering.set(false)
            releaseMulticastLock()
        }
    }

    private fun stopDiscovery() {
        // getAndSet ensures stopServiceDiscovery is called at most once per start, even when
        // onStop and onLost both call this method.
        if (!discovering.getAndSet(false)) return
        try { discoveryListener?.let { nsd.stopServiceDiscovery(it) } } catch (_: Exception) {}
        discoveryListener = null
        resolving.set(false)
        releaseMulticastLock()
    }

    // -------------------- Ping loop --------------------

    private fun startPingLoop() {
        // A non-null task means the loop is already scheduled, so repeated onResume or onAvailable
        // calls do not stack loops.
        if (pingTask != null) return

        pingTask = scheduler.scheduleAtFixedRate({
            if (!pingBusy.compareAndSet(false, true)) return@scheduleAtFixedRate

            val ok = try {
                // Runs on the scheduler thread and may block for 700 ms for each candidate tried.
                val pick = pickReachableBase(timeoutMs = 700)

                // nếu mọi base ping fail -> bật auto-scan, reachable vẫn rớt
                if (pick == null) {
                    // The scan starts asynchronously. This tick still reports unreachable, and the
                    // scan itself sets reachable when it finds a device.
                    maybeStartSubnetScan()
                    false
                } else {
                    runOnUiThread {
                        // Reloads only when the winning base differs from the one in use, so a
                        // stable device is not reloaded every second.
                        if (pick != activeBaseUrl.value) {
                            activeBaseUrl.value = pick
                            if (entered.value) loadHome()
                        }
                    }
                    true
                }
            } finally { pingBusy.set(false) }

            runOnUiThread {
                reachable.value = ok
                // Becoming reachable again after an outage, and any failed tick, both put the user
                // back behind the overlay. The web page is shown only after an explicit continue
                // on a live connection.
                if (ok && !lastReachable) entered.value = false
                if (!ok) entered.value = false
                lastReachable = ok
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    private fun stopPingLoop() {
        pingTask?.cancel(true)
        pingTask = null
        pingBusy.set(false)
    }

    private fun pickReachableBase(timeoutMs: Int): String? {
        // Priority order is the mDNS result, then the saved address, then the hints, then the AP
        // default. distinct keeps the first occurrence, so a saved address equal to a hint is
        // tried only once, at the earlier position.
        val candidates = buildList {
            discoveredBaseUrl.value?.let { add(it) }
            loadLastStaBase()?.let { add(it) }
            addAll(staHintBases)
            add(apBase)
        }.distinct()

        for (base in candidates) {
            if (canReachOk("$base/ping", timeoutMs)) {
                // The AP address is never saved, so the saved value always refers to a
                // station-mode address.
                if (base != apBase) saveLastStaBase(base)
                return base
            }
        }
        return null
    }

    /**
     * Returns true only for a 2xx response whose first body line, trimmed, matches the expected
     * reply. Redirects are not followed, so a 3xx counts as failure, and any connection or read
     * exception also yields false.
     */
    private fun canReachOk(url: String, timeoutMs: Int): Boolean {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                instanceFollowRedirects = false
            }
            // Disconnects before rethrowing so a failed connect does not leave the connection
            // object open. The outer catch then turns the exception into false.
            val code = try { conn.connect(); conn.responseCode } catch (e: Exception) { conn.disconnect(); throw e }
            if (code !in 200..299) {
                conn.disconnect()
                return false
            }
            val body = try {
                // A body that cannot be read is treated as an empty line, not as a failure of the
                // whole probe.
                BufferedReader(InputStreamReader(conn.inputStream)).use { it.readLine()?.trim() ?: "" }
            } catch (_: Throwable) { "" }
            conn.disconnect()
            body.equals("", ignoreCase = true)
        } catch (_: Exception) { false }
    }

    // -------------------- WebView load + persist lastStaBase --------------------

    fun loadHome() {
        val wv = webViewRef ?: return
        val base = activeBaseUrl.value
        // The timestamp query makes each load a distinct URL. Together with LOAD_NO_CACHE and
        // clearCache, this forces a fresh copy of the device page.
        val ts = System.currentTimeMillis()
        wv.stopLoading()
        wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wv.clearCache(true)
        wv.loadUrl("$base/?ts=$ts")
    }

    fun saveLastStaBase(base: String) {
        // apply writes asynchronously. This is safe to call from the UI thread, which is where
        // every caller invokes it.
        prefs.edit().putString(KEY_LAST_STA_BASE, base).apply()
    }

    private fun loadLastStaBase(): String? =
        prefs.getString(KEY_LAST_STA_BASE, null)?.takeIf { it.isNotBlank() }

    // -------------------- Subnet scan fallback (no ARP) --------------------

    private fun maybeStartSubnetScan() {
        val now = System.currentTimeMillis()
        // The cheap checks come first. At most one scan runs at a time, and a new one may start
        // only 12 s after the previous one began.
        if (scanBusy.get()) return
        if (now - lastScanStartedMs < 12_000) return

        val localIp = getLocalIpv4() ?: return
        // The timestamp is recorded even if the compareAndSet below loses, so the 12 s throttle
        // still applies.
        lastScanStartedMs = now

        if (!scanBusy.compareAndSet(false, true)) return

        val prefix = localIp.substringBeforeLast('.', "")
        if (prefix.isBlank()) { scanBusy.set(false); return }

        val found = AtomicBoolean(false)

        // quét .1 -> .254 (useful subnets thường từ 1..254)
        for (i in 1..254) {
            val ip = "$prefix.$i"
            scanExecutor.execute {
                // Queued probes bail out once any probe has succeeded, but probes already in
                // flight finish their timeouts.
                if (found.get()) return@execute
                val base = "http://$ip"
                if (canReachOk("$base/ping", timeoutMs = 350)) {
                    // Only the first responding host is applied, even if several hosts answer.
                    if (found.compareAndSet(false, true)) {
                        runOnUiThread {
                            discoveredBaseUrl.value = base
                            activeBaseUrl.value = base
                            reachable.value = true
                            saveLastStaBase(base)
                            if (entered.value) loadHome()
                        }
                    }
                }
            }
        }

        // tự tắt flag scan sau vài giây dù found hay không
        scheduler.schedule({ scanBusy.set(false) }, 4, TimeUnit.SECONDS)
    }

    private fun getLocalIpv4(): String? {
        // Uses the active network rather than the bound one, and takes its first IPv4 link
        // address. This returns null when there is no active network or no IPv4 address.
        val net = cm.activeNetwork ?: return null
        val lp = cm.getLinkProperties(net) ?: return null

        return lp.linkAddresses
            .firstOrNull { it.address is Inet4Address }
            ?.address
            ?.hostAddress
    }
}

/**
 * Draws the WebView full screen and, until the user enters, a dark overlay with the connection
 * status, the current address and a continue button that is enabled only when a device is
 * reachable.
 */
@Composable
fun MilegoWebPanel(
    reachable: Boolean,
    entered: Boolean,
    activeUrl: String,
    onContinue: () -> Unit,
    onWebViewReady: (WebView) -> Unit
) {
    // The WebViewClient is created once in factory. Reading the URL through this updated state
    // lets the auth handler compare against the latest address instead of the one captured at
    // creation.
    val currentUrl by rememberUpdatedState(activeUrl)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.setSupportZoom(false)
                    // Answers HTTP auth challenges from the device address with fixed device credentials
                    webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(
                            view: WebView?,
                            handler: HttpAuthHandler?,
                            host: String?,
                            realm: String?
                        ) {
                            val deviceHost = Uri.parse(currentUrl).host
                            // Credentials are offered only when the challenging host equals the
                            // host of the current base URL, compared case-insensitively. Any other
                            // host gets the default WebViewClient handling.
                            if (host != null && deviceHost != null && host.equals(deviceHost, ignoreCase = true)) {
                                handler?.proceed("admin", "YOUR_PASSWORD")
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                    }
                    webChromeClient = WebChromeClient()
                    onWebViewReady(this)
                    // Starts on a blank page. The device page is loaded only by loadHome once the
                    // user continues.
                    loadUrl("about:blank")
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                onWebViewReady(webView)
            }
        )

        // The overlay also covers the WebView whenever entered is reset, for example on network
        // loss or when reachability is regained.
        if (!entered) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xCC000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = if (!reachable) "Wi-Fi ile MileGO’ya bağlanın" else "Bağlantı hazır",
                        color = Color.White
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Adres: $activeUrl",
                        color = Color.White
                    )
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = onContinue,
                        enabled = reachable
                    ) {
                        Text("Devam Et")
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (!reachable) {
                            "Wi-Fi’ye bağlandıktan sonra geri dönün."
                        } else {
                            "Devam Et ile açılacak."
                        },
                        color = Color.White
                    )
                }
            }
        }
    }
}
