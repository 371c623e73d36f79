/*
 * Shows the device's web interface in a full-screen WebView and leaves for ConnectionActivity once
 * the target is reported unreachable. The ping and home URLs are built from a base URL read from a
 * system property, with a fixed fallback. MilegoNetController delivers reports on the main thread:
 * false opens ConnectionActivity and finishes this activity, while true after a non-true state
 * reloads the home page.
 */
package com.example.milego

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.milego.ui.theme.MileGOTheme

class WebViewActivity : ComponentActivity() {

    private val baseUrl = System.getProperty("milego.baseUrl", "http://192.168.4.1")
    private val pingUrl = "$baseUrl/ping"
    private val homeUrl = "$baseUrl/"

    private var netCtl: MilegoNetController? = null
    /**
     * Set by the factory; while it is null, loadHome does nothing.
     */
    var wv: WebView? = null
    /**
     * Starts false, so the first true report reloads home again even though the factory already
     * loaded it.
     */
    private var lastOk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MileGOTheme {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // No caching together with loadHome's timestamp query makes every load
                            // a fresh request.
                            settings.cacheMode = WebSettings.LOAD_NO_CACHE
                            settings.setSupportZoom(false)
                            webChromeClient = WebChromeClient()
                            webViewClient = object : WebViewClient() {
                                override fun onReceivedHttpAuthRequest(
                                    view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?
                                ) {
                                    // Credentials are given only when the challenge host matches
                                    // the base URL's host, ignoring case; a null or different host
                                    // is cancelled.
                                    if (host != null && host.equals(Uri.parse(baseUrl).host, ignoreCase = true)) {
                                        handler?.proceed("admin", "YOUR_PASSWORD")
                                    } else {
                                        handler?.cancel()
                                    }
                                }
                            }
                            wv = this
                            loadHome()
                        }
                    }
                )
            }
        }

        netCtl = MilegoNetController(this, pingUrl).apply {
            start { reachable ->
                if (!reachable) {
                    // CLEAR_TOP with SINGLE_TOP reuses a ConnectionActivity already in the task
                    // instead of stacking a new one.
                    startActivity(Intent(this@WebViewActivity, ConnectionActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    })
                    finish()
                    return@start
                }
                // Reachable is always true here, so the reload happens only on a change from false
                // to true.
                if (reachable && !lastOk) loadHome()
                lastOk = reachable
            }
        }
    }

    fun loadHome() {
        // The current time in milliseconds goes into the query so each home URL differs from the
        // last.
        val ts = System.currentTimeMillis()
        wv?.stopLoading()
        wv?.clearCache(true)
        wv?.loadUrl("$homeUrl?ts=$ts")
    }

    override fun onDestroy() {
        netCtl?.stop()
        netCtl = null
        // wv is cleared after destroy, so a reachability report already queued on the main thread
        // finds no WebView to load.
        wv?.destroy()
        wv = null
        super.onDestroy()
    }
}
