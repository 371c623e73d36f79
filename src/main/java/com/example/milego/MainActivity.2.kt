package com.example.milego

import android.net.Uri
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun MilegoWebPanel(
    reachable: Boolean,
    entered: Boolean,
    activeUrl: String,
    onContinue: () -> Unit,
    onWebViewReady: (WebView) -> Unit
) {
    // The client is created once in factory, so it reads activeUrl through this state to see the
    // latest value rather than the first one captured.
    val currentUrl by rememberUpdatedState(activeUrl)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Every load goes to the network, so the page reflects the current state
                    // rather than a cached copy.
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
                            // If activeUrl has no parsable host, deviceHost is null and the
                            // challenge goes to the default handling.
                            val deviceHost = Uri.parse(currentUrl).host
                            // Hosts are compared case-insensitively; any other host never receives
                            // these credentials.
                            if (host != null && deviceHost != null && host.equals(deviceHost, ignoreCase = true)) {
                                handler?.proceed("admin", "YOUR_PASSWORD")
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                    }
                    webChromeClient = WebChromeClient()
                    // Called here and again in update, so the caller holds this instance after
                    // every recomposition.
                    onWebViewReady(this)
                    // Starts empty; the real page is loaded later through the instance handed to
                    // onWebViewReady.
                    loadUrl("about:blank")
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                onWebViewReady(webView)
            }
        )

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
                    // Disabled while unreachable, so onContinue only fires once reachable is true.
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
