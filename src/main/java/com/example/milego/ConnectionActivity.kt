/*
 * Shows a connection screen that lets the user open the system Wi-Fi settings and go on to
 * WebViewActivity only after the device answers at its ping URL. The activity creates a
 * MilegoNetController in onStart and stops and drops it in onStop. Each result the controller
 * reports is written into a Compose state, and ConnectionScreen redraws from it.
 * connectionStatusText turns that boolean into the status label and its colour.
 */
package com.example.milego

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.milego.ui.theme.MileGOTheme

class ConnectionActivity : ComponentActivity() {

    /**
     * Reads the base address from a JVM system property and falls back to a fixed default when the
     * property is unset; the ping URL below is built from it.
     */
    private val baseUrl = System.getProperty("milego.baseUrl", "http://192.168.4.1")
    private val pingUrl = "$baseUrl/ping"

    /**
     * Null whenever the activity is stopped, so there is at most one controller for each started
     * period.
     */
    private var netCtl: MilegoNetController? = null
    /**
     * A Compose state, so writes from the controller callback recompose the screen. It starts
     * false, which keeps Continue disabled until the first successful result arrives.
     */
    private val reachableState: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MileGOTheme {
                ConnectionScreen(
                    reachable = reachableState.value,
                    onOpenWifi = {
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    },
                    onContinue = {
                        startActivity(Intent(this, WebViewActivity::class.java))
                    }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The guard means a second onStart without an onStop in between cannot start a duplicate
        // controller.
        if (netCtl == null) {
            netCtl = MilegoNetController(this, pingUrl).also { c ->
                c.start { ok -> reachableState.value = ok }
            }
        }
    }

    override fun onStop() {
        // The last reachable value is not reset here, so after a restart the screen shows the
        // previous result until the new controller reports.
        netCtl?.stop()
        netCtl = null
        super.onStop()
    }
}

/**
 * Returns the label and its colour as a pair, which ConnectionScreen destructures in one step. For
 * example, false gives the red "connect to the device" prompt.
 */
private fun connectionStatusText(reachable: Boolean): Pair<String, Color> =
    if (reachable) {
        "Şarj İstasyonu Bağlandı: MileGO" to Color(0xFF0B7A0B)
    } else {
        "Cihaza bağlanın (MileGO Wi-Fi)" to Color(0xFFB00020)
    }

@Composable
fun ConnectionScreen(
    reachable: Boolean,
    onOpenWifi: () -> Unit,
    onContinue: () -> Unit
) {
    val (statusText, statusColor) = connectionStatusText(reachable)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "MileGO Ev Charging Solutions",
                color = Color.Black
            )

            Spacer(modifier = Modifier.height(12.dp))

            Button(
                onClick = onOpenWifi
            ) {
                Text("Wifi Ayarlarına Git")
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Bağlantı durumu bildirimi - devam butonunun üstünde görünür
            Text(
                text = statusText,
                color = statusColor
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Enabled only while reachable is true, so the WebView cannot be opened before the
            // ping succeeds.
            Button(
                onClick = onContinue,
                enabled = reachable
            ) {
                Text("Devam Et")
            }
        }

        // Sağ alt: "Designed by" + küçük logo
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Designed by",
                color = Color(0xFF6A6A6A)
            )
            Spacer(modifier = Modifier.width(14.dp))
            // The height is fixed at 54dp, and ContentScale.Fit scales the width to keep the
            // logo's aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.designed_logo),
                contentDescription = "Designed by logo",
                modifier = Modifier.height(54.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
