package com.example.milego

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.example.milego.ui.theme.MileGOTheme

class ConnectionActivity : ComponentActivity() {

    private val baseUrl = "http://192.168.4.1"
    private val pingUrl = "$baseUrl/ping"

    private var netCtl: MilegoNetController? = null
    /**
     * Kept as Compose state so each callback result recomposes ConnectionScreen.
     */
    private val reachableState: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MileGOTheme {
                ConnectionScreen(
                    reachable = reachableState.value,
                    onOpenWifiSettings = {
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    },
                    onOpenWebView = {
                        startActivity(Intent(this, WebViewActivity::class.java))
                    }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The null check stops a second controller from being started while one is still running.
        if (netCtl == null) {
            netCtl = MilegoNetController(this, pingUrl).also { c ->
                c.start { ok -> reachableState.value = ok }
            }
        }
    }

    /**
     * Stopping and clearing the controller lets the next onStart build a fresh one, so it runs
     * only between onStart and onStop.
     */
    override fun onStop() {
        netCtl?.stop()
        netCtl = null
        super.onStop()
    }
}
