/*
 * Drives the real MainActivity under Robolectric and checks each job through what the activity
 * attaches to its WebView. The WebView's shadow records loads, history calls and evaluated
 * scripts. The clients and listener are called directly, and the bridge is fetched by its
 * JavaScript name. Helpers start a fresh activity per test, grant permissions on the application,
 * run the main looper, and read a callback's JSON from the last script. Bridge answers that are
 * posted to the main thread are read only after the looper idles.
 */
package com.ixbelix.songtrunk

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import app.savedstate.SavedStateController
import app.savedstate.StateBundleProvider
import app.web.JsBridge
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.lang.reflect.Proxy

/** The app's jobs, through the real MainActivity and what it attaches to its WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the URL the app loads when it starts with no link, or with a link that DomainGuard
     * refuses.
     */
    private val entry = "https://site.example/pwa?client=android"

    /**
     * Starts the activity with a VIEW intent whose data is null when no link is given. setup then
     * creates, starts and resumes it. Each call builds a new activity, so tests share no state
     * through it.
     */
    private fun start(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup().get()
    private val MainActivity.web get() = shadowOf(webView)
    /**
     * The object the activity registered under the page-visible name SongTrunkBridge; the cast
     * fails if a different type sits there.
     */
    private val MainActivity.bridge get() = web.getJavascriptInterface("SongTrunkBridge") as JsBridge
    /**
     * Grants on the application's shadow, so a grant made after start still counts for the
     * activity's later permission checks.
     */
    private fun grant(permission: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
    /**
     * Runs everything queued on the main looper, such as scripts and WebView calls that the bridge
     * posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Every method of this proxy answers with the parsed Uri, which fits getUrl, the only member
     * PageWebViewClient reads.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
    /** The WebView calls the bridge on a thread of its own, not on the main thread. */
    private fun fromBridgeThread(call: () -> Unit) = Thread(call).run { start(); join() }
    /**
     * Reads the JSON argument of the last evaluated script, after idling so that posted answers
     * have run. For a script ending ("l1", {"reason":"NO_FIX"}); it cuts after the ("l1",  prefix
     * and drops the closing ); which leaves {"reason":"NO_FIX"}. Only the latest script is seen,
     * so each read must follow its own request.
     */
    private fun MainActivity.callback(cbId: String): JSONObject {
        idle()
        return JSONObject(web.lastEvaluatedJavascript.substringAfter("(\"$cbId\", ").removeSuffix(");"))
    }

    @Test fun startLoadsEntryOrAllowedDeepLinkAndAttachesBridge() {
        val plain = start()
        assertEquals(entry, plain.web.lastLoadedUrl)
        assertTrue(plain.web.getJavascriptInterface("SongTrunkBridge") is JsBridge)
        // An allowed deep link replaces the entry URL.
        assertEquals("https://site.example/x", start("https://site.example/x").web.lastLoadedUrl)
        // A link to another host is ignored and the entry URL loads instead.
        assertEquals(entry, start("https://other.example/x").web.lastLoadedUrl)
    }

    @Test fun navigationStaysOnSiteAndOnlyCopiesOtherLinks() {
        val a = start()
        // Drops activities started during setup, so the null check at the end sees only what
        // navigation started.
        shadowOf(a).clearNextStartedActivities()
        val client = a.web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://site.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://other.example/b")))
        // The refused URL ends up on the clipboard instead of being opened.
        assertEquals("https://other.example/b", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(entry, a.web.lastLoadedUrl)
        // The WebView still shows the entry, and no browser or other activity was started.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun progressBarShowsWhileLoading() {
        val a = start()
        a.web.webChromeClient.onProgressChanged(a.webView, 40)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        a.web.webChromeClient.onProgressChanged(a.webView, 100)
        assertEquals(View.GONE, a.progressBar.visibility)
    }

    @Test fun fileChooserDeliversPickedUriOrNullOnCancel() {
        val a = start()
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            // ChromeClient starts this intent; the other members only fill in the abstract class.
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val uri = Uri.parse("content://media/1")
        // The host has no WebView engine: a stand-in for the engine's parse of a chooser's result.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        // Every provider call returns statics, so any static lookup made through this provider
        // reaches the handler above. That handler returns an array holding the intent's data only
        // for RESULT_OK with data, and null otherwise.
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // Sets WebViewFactory's private static provider by reflection, so parsing a chooser result
        // in onActivityResult gets the statics answer without a real engine.
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, engine)
        // The callback appends each delivery to picked, so the order of deliveries can be checked.
        assertTrue(a.web.webChromeClient.onShowFileChooser(a.webView, ValueCallback { picked += it }, params))
        // The chooser intent goes out with request code 1002, the code onActivityResult must
        // match.
        assertEquals(1002, shadowOf(a).nextStartedActivityForResult.requestCode)
        a.onActivityResult(1002, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked[0])
        // The activity clears the callback once it has delivered, so each chooser is answered
        // once.
        assertNull(a.fileCallback)
        a.web.webChromeClient.onShowFileChooser(a.webView, ValueCallback { picked += it }, params)
        // A cancel with no intent parses to null, and that null is still passed to the callback.
        a.onActivityResult(1002, Activity.RESULT_CANCELED, null)
        // Trace: the first delivery held one Uri and the second was null.
        assertEquals(listOf(1, null), listOf(picked[0]!!.size, picked[1]))
    }

    @Test fun geolocationIsGrantedToTheSiteOnly() {
        val a = start()
        val granted = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> granted[origin] = allow }
        a.web.webChromeClient.onGeolocationPermissionsShowPrompt("https://site.example/", callback)
        a.web.webChromeClient.onGeolocationPermissionsShowPrompt("https://other.example/", callback)
        // Only the exact site origin gets true; other.example gets false.
        assertEquals(mapOf("https://site.example/" to true, "https://other.example/" to false), granted)
    }

    @Test fun downloadsQueueTheGuessedNameAndRefuseUnsafeOnes() {
        val a = start()
        val downloads = shadowOf(a.getSystemService(DownloadManager::class.java))
        // The header's name song 1.mp3 has its space turned into an underscore before the request
        // is queued.
        a.web.downloadListener.onDownloadStart("https://site.example/get?id=1", "", "attachment; filename=\"song 1.mp3\"", "audio/mpeg", 1L)
        assertEquals(1, downloads.requestCount)
        assertEquals("开始下载：song_1.mp3", ShadowToast.getTextOfLatestToast())
        // A name that climbs out of its folder is refused before anything is queued.
        a.bridge.download("https://site.example/a", "../a.mp3")
        assertEquals("文件名无效", ShadowToast.getTextOfLatestToast())
        // An http URL is refused even when the name is good.
        a.bridge.download("http://other.example/a.mp3", "a.mp3")
        assertEquals("仅允许下载 https 资源", ShadowToast.getTextOfLatestToast())
        // The count is still one, because neither refused call reached DownloadManager.
        assertEquals(1, downloads.requestCount)
    }

    @Test fun backWalksHistoryThenNeedsASecondPressWithinTwoSeconds() {
        val a = start()
        a.web.pushEntryToHistory(entry)
        // Two history entries leave a page to go back to, so the first press goes back in history
        // instead of prompting.
        a.web.pushEntryToHistory("https://site.example/b")
        a.onBackPressed()
        assertEquals(1, a.web.goBackInvocations)
        // With nothing left to go back to, this press only arms the exit and shows the toast.
        a.onBackPressed()
        assertEquals("再按一次返回键退出松小助", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // Setting the last press 2100 ms back puts it outside the 2000 ms window, so the next
        // press re-arms instead of exiting.
        a.lastBackPressTime = System.currentTimeMillis() - 2100
        a.onBackPressed()
        assertFalse(a.isFinishing)
        // This press falls within the window of the press before it, so the activity finishes.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun locationRequestResultTellsThePage() {
        val a = start()
        // The location permission is requested during start, with code 1001.
        assertEquals(1001, shadowOf(a).lastRequestedPermission.requestCode)
        // Both results are -1, which is PERMISSION_DENIED; the page is still told through
        // onPermission.
        a.onRequestPermissionsResult(1001, MainActivity.LOCATION_PERMISSIONS, intArrayOf(-1, -1))
        assertTrue(a.web.lastEvaluatedJavascript.contains("onPermission('location')"))
    }

    @Test fun bridgeAnswersInfoShareHapticAndKeepAlive() {
        val a = start()
        assertEquals("android", JSONObject(a.bridge.platform()).getString("platform"))
        assertEquals(300, JSONObject(a.bridge.version()).getInt("code"))
        assertEquals("site.example", JSONObject(a.bridge.site()).getString("host"))
        a.bridge.share("hello")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // share opens a chooser that wraps a text intent; the text travels in the inner intent's
        // EXTRA_TEXT.
        assertEquals("hello", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        a.bridge.haptic()
        // haptic vibrates for 18 ms.
        assertEquals(18L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(JSONObject(a.bridge.keepAlive(true)).getBoolean("enabled"))
    }

    @Test fun wifiAndLocationNeedThePermission() {
        val a = start()
        // Without ACCESS_FINE_LOCATION, getWifi answers at once and getLocation answers through
        // its callback, both with PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", JSONObject(a.bridge.getWifi()).getString("reason"))
        a.bridge.getLocation("l1")
        assertEquals("PERMISSION_DENIED", a.callback("l1").getString("reason"))
        grant(ACCESS_FINE_LOCATION)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Office")
        shadowOf(a.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        assertEquals("Office", JSONObject(a.bridge.getWifi()).getString("ssid"))
        a.bridge.getLocation("l2")
        // With the permission but no known fix, the answer is NO_FIX.
        assertEquals("NO_FIX", a.callback("l2").getString("reason"))
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 }
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        a.bridge.getLocation("l3")
        // After a simulated GPS fix, the callback carries lng 121.5, compared with zero tolerance.
        assertEquals(121.5, a.callback("l3").getDouble("lng"), 0.0)
    }

    @Test fun biometricReportsTheStandInsNoHardwareReason() {
        val a = start()
        // The call is made off the main thread, where BiometricPrompt.authenticate throws. This
        // answer arrives only if the bridge moves the prompt onto the main thread.
        fromBridgeThread { a.bridge.biometric("b1") }
        val answer = a.callback("b1")
        assertFalse(answer.getBoolean("ok"))
        // The prompt only ever reports its no-hardware error, so ok is false and the reason is the
        // prompt's own message.
        assertEquals("No biometric hardware on this device", answer.getString("reason"))
    }

    @Test fun clearDataClearsCookiesCacheFormsAndHistory() {
        val a = start()
        // The cookie is set first, so its absence afterwards shows that the clear removed it.
        CookieManager.getInstance().setCookie("https://site.example", "s=1")
        fromBridgeThread { a.bridge.clearData() }
        assertFalse("the WebView is touched only on the main thread", a.web.wasClearHistoryCalled())
        // The clear is posted, so the checks below pass only after the looper runs it.
        idle()
        assertNull(CookieManager.getInstance().getCookie("https://site.example"))
        // The cache is cleared with its disk files included.
        assertTrue(a.web.didClearCacheIncludeDiskFiles())
        assertTrue(a.web.wasClearFormDataCalled() && a.web.wasClearHistoryCalled())
    }

    @Test fun badgePostsTheCountOnlyWithPermissionAndZeroCancels() {
        val a = start()
        val notifications = shadowOf(a.getSystemService(NotificationManager::class.java))
        a.bridge.badge(3)
        // Without POST_NOTIFICATIONS, nothing is posted.
        assertTrue(notifications.allNotifications.isEmpty())
        grant(POST_NOTIFICATIONS)
        a.bridge.badge(3)
        // The badge is posted as notification id 7 with no tag.
        val posted = notifications.getNotification(null, 7)
        // The count 3 becomes the notification's number, on channel songtrunk_todo.
        assertEquals(listOf("songtrunk_todo", 3), listOf(posted.channelId, posted.number))
        a.bridge.badge(0)
        // badge(0) cancels id 7 rather than posting a zero count.
        assertNull(notifications.getNotification(null, 7))
    }

    @Test fun savedStateKeepsTheDelegateBundleWhileStarted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val registry = controller.get().stateController.registry
        // After setup the StartStopObserver has seen the start, so saving is allowed.
        assertTrue(registry.isAllowingSavingState)
        val saved = Bundle()
        // The state is saved before stop, and stop clears the flag.
        controller.saveInstanceState(saved).pause().stop()
        assertFalse(registry.isAllowingSavingState)
        assertNotNull(saved.getBundle("androidx:appcompat"))
        // This extra key is one that no component consumes.
        saved.putBundle("other", Bundle())
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get().stateController.registry
        // It is null because ContextListener consumed this key during onCreate, and consuming
        // removes the key.
        assertNull(restored.consumeRestoredStateForKey("androidx:appcompat"))
        // Keys that no component consumed stay available.
        assertNotNull(restored.consumeRestoredStateForKey("other"))

        val owner = SavedStateController()
        // Constructing the provider on a bare registry is enough for performSave to write the
        // Restarter Bundle, whose class list is empty.
        StateBundleProvider(owner.registry)
        val out = Bundle()
        owner.performSave(out)
        assertEquals(emptyList<String>(), out.getBundle("androidx.savedstate.Restarter")!!.getStringArrayList("classes_to_restore"))
    }
}
