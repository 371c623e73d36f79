/*
 * Robolectric tests for WebViewActivity, which shows the station's page and reacts to the station
 * coming and going. StationRule points milego.baseUrl at a reserved port with nothing listening at
 * launch, and tests inspect the WebView through its Robolectric shadow. AuthAnswer subclasses
 * HttpAuthHandler to record whether the client proceeded with a user and password or cancelled.
 */
package com.example.milego

import android.content.Intent
import android.webkit.HttpAuthHandler
import android.webkit.WebSettings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records what the WebView's client answers to an HTTP auth challenge. */
class AuthAnswer : HttpAuthHandler() {
    /**
     * Keeps "none" if the client neither proceeded nor cancelled.
     */
    var answer = "none"
    override fun proceed(username: String?, password: String?) { answer = "$username/$password" }
    override fun cancel() { answer = "cancel" }
}

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @get:Rule(order = 0) val station = StationRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<WebViewActivity>()

    /**
     * A getter, so each access fetches the shadow of the current WebView; wv must be set once the
     * activity is created.
     */
    private val web get() = shadowOf(rule.activity.wv!!)

    @Test fun loadsStationPageWithCredentials() {
        // The page is loaded at launch even though nothing answers yet, at base plus "/?ts=" and
        // digits.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.matches(Regex("${Regex.escape(station.base)}/\\?ts=\\d+")))
        val settings = rule.activity.wv!!.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.cacheMode == WebSettings.LOAD_NO_CACHE)
        val device = AuthAnswer().also { web.webViewClient.onReceivedHttpAuthRequest(rule.activity.wv, it, "127.0.0.1", "milego") }
        val other = AuthAnswer().also { web.webViewClient.onReceivedHttpAuthRequest(rule.activity.wv, it, "example.org", "x") }
        assertEquals("admin/YOUR_PASSWORD", device.answer)
        assertEquals("cancel", other.answer)
    }

    @Test fun reloadsWhenReachedAndReturnsOnLoss() {
        val first = web.lastLoadedUrl
        station.start()
        // Reaching the station triggers a new load, seen as a changed lastLoadedUrl.
        rule.waitUntil(10_000) { web.lastLoadedUrl != first }
        station.stop()
        // Losing the station finishes the activity and starts ConnectionActivity, whose flags must
        // equal exactly CLEAR_TOP together with SINGLE_TOP.
        rule.waitUntil(10_000) { rule.activity.isFinishing }
        val back = shadowOf(rule.activity).nextStartedActivity
        assertEquals(ConnectionActivity::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
    }
}
