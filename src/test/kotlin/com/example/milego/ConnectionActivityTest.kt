/*
 * Robolectric tests for ConnectionActivity, which reports whether the station's http service
 * answers and lets the user go on only then. StationRule reserves a port and sets milego.baseUrl
 * to it before the compose rule launches the activity, so each test starts with nothing answering
 * there; tests then start or stop the server and wait for the UI to follow. They check which
 * buttons are enabled, which intents are started, and which network offered through
 * ConnectivityManager callbacks the process gets bound to. They reach the private netCtl and its
 * io executor by reflection.
 */
package com.example.milego

import android.net.ConnectivityManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectionActivityTest {
    /**
     * Order 0 runs before the compose rule, so the system property already names the reserved port
     * when the activity reads it.
     */
    @get:Rule(order = 0) val station = StationRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ConnectionActivity>()

    /**
     * fetchSemanticsNodes on all matches returns an empty list instead of throwing while the text
     * is absent; after 10 000 ms waitUntil fails the test.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * One full cycle: the connected text and an enabled button appear only after the server
     * starts, and both revert once it stops, so the activity keeps polling after its first
     * success.
     */
    @Test fun showsStationStatus() {
        rule.onNodeWithText("MileGO Ev Charging Solutions").assertExists()
        rule.onNodeWithText("Cihaza bağlanın (MileGO Wi-Fi)").assertExists()
        rule.onNodeWithText("Designed by").assertExists()
        rule.onNodeWithContentDescription("Designed by logo").assertExists()
        station.start()
        waitForText("Şarj İstasyonu Bağlandı: MileGO")
        rule.onNodeWithText("Devam Et").assertIsEnabled()
        station.stop()
        waitForText("Cihaza bağlanın (MileGO Wi-Fi)")
        rule.onNodeWithText("Devam Et").assertIsNotEnabled()
    }

    /**
     * With the server never started, only the settings button is usable, and the started intent's
     * action must be the Wi-Fi settings action.
     */
    @Test fun opensWifiSettingsWhileUnreachable() {
        rule.onNodeWithText("Devam Et").assertIsNotEnabled()
        rule.onNodeWithText("Wifi Ayarlarına Git").assertIsEnabled().performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    /**
     * Once the station is reached, the continue button starts WebViewActivity, matched by the
     * class name of the intent's component.
     */
    @Test fun continuesToWebView() {
        station.start()
        waitForText("Şarj İstasyonu Bağlandı: MileGO")
        rule.onNodeWithText("Devam Et").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
    }

    /**
     * single() fails unless the activity registered exactly one network callback. Network 41 is
     * offered while nothing listens on the port, so its ping fails and the process must not be
     * bound to it.
     */
    @Test fun bindsAnsweringWifiNetwork() {
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(cm).networkCallbacks.single()
        val silent = ShadowNetwork.newInstance(41)
        callback.onAvailable(silent)
        // The controller pings each offered network on its own thread: wait for that thread to be done.
        val ctl = ConnectionActivity::class.java.getDeclaredField("netCtl").apply { isAccessible = true }.get(rule.activity)
        val io = MilegoNetController::class.java.getDeclaredField("io").apply { isAccessible = true }.get(ctl)
        (io as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
        assertNotEquals(silent, cm.boundNetworkForProcess)
        callback.onLost(silent)

        station.start()
        waitForText("Şarj İstasyonu Bağlandı: MileGO")
        val wifi = ShadowNetwork.newInstance(42)
        callback.onAvailable(wifi)
        // Network 42 is offered while the server answers, so binding is expected once its ping
        // succeeds.
        rule.waitUntil(10_000) { cm.boundNetworkForProcess == wifi }
        callback.onLost(wifi)
        // No wait here: losing the bound network must clear the process binding within the onLost
        // call itself.
        assertNull(cm.boundNetworkForProcess)
        waitForText("Cihaza bağlanın (MileGO Wi-Fi)")
        // The station still answers without that network: the loss is followed by its recovery.
        waitForText("Şarj İstasyonu Bağlandı: MileGO")
    }

    /**
     * Calling stop before any start, then start, must still deliver a reachable result to the
     * callback.
     */
    @Test fun controllerStartsAgainAfterStop() {
        station.start()
        val ctl = MilegoNetController(rule.activity, "${station.base}/ping")
        ctl.stop()
        var reachable = false
        ctl.start { reachable = it }
        // waitForIdle inside the condition lets work posted to the main thread run before the flag
        // is read again.
        rule.waitUntil(10_000) { rule.waitForIdle(); reachable }
        ctl.stop()
    }
}
