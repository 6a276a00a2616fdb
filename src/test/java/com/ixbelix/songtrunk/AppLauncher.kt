package com.ixbelix.songtrunk

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric: `mvn -q test -Dtest=AppLauncher [-Dlink=https://site.example/x]`.
 * Prints the URL that the WebView loaded and whether the bridge is attached.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test fun launch() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.webView)
        println("loaded: " + web.lastLoadedUrl)
        println("SongTrunkBridge attached: " + (web.getJavascriptInterface("SongTrunkBridge") != null))
    }
}
