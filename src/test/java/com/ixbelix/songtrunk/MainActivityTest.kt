package com.ixbelix.songtrunk

import android.content.Intent
import android.net.Uri
import app.web.JsBridge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's jobs, through the real MainActivity and what it attaches to its WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val entry = "https://site.example/pwa?client=android"

    private fun start(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup().get()
    private val MainActivity.web get() = shadowOf(webView)

    @Test fun startLoadsEntryOrAllowedDeepLinkAndAttachesBridge() {
        val plain = start()
        assertEquals(entry, plain.web.lastLoadedUrl)
        assertTrue(plain.web.getJavascriptInterface("SongTrunkBridge") is JsBridge)
        assertEquals("https://site.example/x", start("https://site.example/x").web.lastLoadedUrl)
        assertEquals(entry, start("https://other.example/x").web.lastLoadedUrl)
    }
}
