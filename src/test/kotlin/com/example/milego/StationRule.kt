package com.example.milego

import org.junit.rules.ExternalResource

/**
 * Reserves a port on 127.0.0.1 for the station stand-in (left stopped until a test calls [start]) and points the
 * app's setting [key] at [value] of its base before the activity starts; the setting is put back afterwards.
 */
class StationRule(
    private val key: String = "milego.baseUrl",
    private val value: (String) -> String = { it }
) : ExternalResource() {
    private var station: MilegoStation? = null
    private var saved: String? = null
    var port = 0
    val base get() = "http://127.0.0.1:$port"

    override fun before() {
        port = MilegoStation("127.0.0.1", 0).use { it.base() }.substringAfterLast(':').toInt()
        saved = System.setProperty(key, value(base))
    }

    fun start() {
        station = MilegoStation("127.0.0.1", port)
    }

    fun stop() {
        station?.close()
        station = null
    }

    override fun after() {
        stop()
        System.setProperty(key, saved!!)
    }
}
