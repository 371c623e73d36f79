/*
 * Robolectric tests for how MainActivity finds the station when it is not reached through its
 * access point. StationRule puts the server's address second in milego.staHints, after a port that
 * refuses connections, while milego.baseUrl keeps its value as the access-point address. The tests
 * cover the status panel and the WebView behind it, pinging the hints, keeping the found address
 * in the milego_prefs preference last_sta_base, scanning the local subnet, and NSD discovery. They
 * read the activity's reachable, activeBaseUrl, entered and webViewRef state directly.
 */
package com.example.milego

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The first station-mode hint is a closed port, the second the stand-in; the access point (milego.baseUrl) is closed.
    @get:Rule(order = 0) val station = StationRule("milego.staHints") { "http://127.0.0.1:2,$it" }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The access-point address each test expects the activity to fall back to.
     */
    private val apBase = System.getProperty("milego.baseUrl")
    /**
     * A getter, so each use rereads the preference after whatever the activity has written since.
     */
    private val saved get() = rule.activity.getSharedPreferences("milego_prefs", Context.MODE_PRIVATE).getString("last_sta_base", null)

    /**
     * Both conditions are required: a true reachable flag for another address, for example the
     * access point, does not count.
     */
    private fun waitFor(base: String) = rule.waitUntil(10_000) { rule.activity.reachable.value && rule.activity.activeBaseUrl.value == base }

    /**
     * Before the server starts the panel shows the access-point address with continue disabled;
     * after the ping succeeds it shows the found address. Clicking continue hides the panel and
     * loads base plus "/?ts=" and digits into the WebView.
     */
    @Test fun panelContinuesToActiveBase() {
        rule.onNodeWithText("Wi-Fi ile MileGO’ya bağlanın").assertExists()
        rule.onNodeWithText("Adres: $apBase").assertExists()
        rule.onNodeWithText("Devam Et").assertIsNotEnabled()
        station.start()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Bağlantı hazır").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Adres: ${station.base}").assertExists()
        rule.onNodeWithText("Devam Et").assertIsEnabled().performClick()
        rule.onNodeWithText("Bağlantı hazır").assertDoesNotExist()
        val web = shadowOf(rule.activity.webViewRef!!)
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.matches(Regex("${Regex.escape(station.base)}/\\?ts=\\d+")))
        val device = AuthAnswer().also { web.webViewClient.onReceivedHttpAuthRequest(rule.activity.webViewRef, it, "127.0.0.1", "x") }
        val other = AuthAnswer().also { web.webViewClient.onReceivedHttpAuthRequest(rule.activity.webViewRef, it, "example.org", "x") }
        assertEquals("admin/YOUR_PASSWORD", device.answer)
        assertEquals("cancel", other.answer)
    }

    /**
     * The first hint refuses connections and the second answers, so the found address is the
     * second hint's and gets saved.
     */
    @Test fun findsStationByPingAndAfterRestart() {
        station.start()
        waitFor(station.base)
        assertEquals(station.base, saved)
        // With only the refusing hint left, finding the station after recreate can only come from
        // the saved last_sta_base.
        System.setProperty("milego.staHints", "http://127.0.0.1:2")
        rule.activityRule.scenario.recreate()
        waitFor(station.base)
    }

    @Test fun scansLocalSubnet() {
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.5/8")) })
        MilegoStation("127.0.0.200", 80).use {
            waitFor("http://127.0.0.200")
            assertEquals("http://127.0.0.200", saved)
        }
    }

    /**
     * Here offering a network binds the process at once, unlike ConnectionActivity, and only then
     * is one discovery listener registered for "_http._tcp.".
     */
    @Test fun discoversStationService() {
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        val wifi = ShadowNetwork.newInstance(43)
        shadowOf(cm).networkCallbacks.single().onAvailable(wifi)
        assertEquals(wifi, cm.boundNetworkForProcess)
        val discovery = nsd.getDiscoveryListeners("_http._tcp.")!!.single()

        val printer = NsdServiceInfo().apply { serviceName = "printer"; serviceType = "_http._tcp." }
        discovery.onServiceFound(printer)
        // A service whose name does not match is never resolved, so no resolve listener is
        // registered for it.
        assertTrue(nsd.getResolveListeners(printer).isNullOrEmpty())

        val found = NsdServiceInfo().apply { serviceName = "MileGO-Station"; serviceType = "_http._tcp." }
        discovery.onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            host = InetAddress.getByName("127.0.0.1"); port = station.port
        })
        // Resolving sets and saves the address at once, before anything has answered a ping;
        // starting the server afterwards makes it reachable.
        assertEquals(station.base, rule.activity.activeBaseUrl.value)
        assertEquals(station.base, saved)
        station.start()
        waitFor(station.base)

        discovery.onServiceLost(found)
        // Losing the service or the network resets to the access-point address and clears
        // reachable and entered inside the callback; in between, the station is found again
        // without NSD.
        assertEquals(apBase, rule.activity.activeBaseUrl.value)
        assertFalse(rule.activity.reachable.value || rule.activity.entered.value)
        waitFor(station.base)
        shadowOf(cm).networkCallbacks.single().onLost(wifi)
        assertNull(cm.boundNetworkForProcess)
        assertEquals(apBase, rule.activity.activeBaseUrl.value)
        assertFalse(rule.activity.reachable.value || rule.activity.entered.value)
    }
}
