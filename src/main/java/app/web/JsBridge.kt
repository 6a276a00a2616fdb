/*
 * Exposes native Android features to the page in the WebView through methods marked
 * @JavascriptInterface, which the WebView calls off the main thread. Calls with an immediate
 * answer return a JSON string built by json(). biometric and getLocation instead take a callback
 * id and answer later through sendCallback, which runs a script on the WebView's own thread. Work
 * touching views or the biometric prompt is moved to the UI thread first. badge keeps one
 * notification, tag null and id 7, matched to the pending count.
 */
package app.web

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.biometric.BiometricPrompt

import collection.CompactSet
import compat.BuilderBubbles
import compat.BuilderCompat
import compat.BuilderExtras
import compat.BuilderFlags
import compat.BuilderIcons
import compat.BuilderInputs
import compat.NotificationHelper
import compat.Permissions
import compat.SideChannelManager
import compat.SideChannelTask
import concurrent.HandlerExecutor
import executors.MainExecutors
import misc.Sink

import com.ixbelix.songtrunk.DomainGuard
import com.ixbelix.songtrunk.MainActivity
import com.ixbelix.songtrunk.R

import java.io.File
import java.util.ArrayList
import java.util.concurrent.Executor

/**
 * 给网页提供原生能力的 JS Bridge。
 */
class JsBridge(
    val activity: MainActivity,
    val webView: WebView
) {
    /**
     * Calls the page's global callback with id as a double-quoted string and json as a raw
     * JavaScript value. The && guard makes the script do nothing when the page has not defined the
     * function, and a blank id sends nothing. Posting moves evaluation onto the WebView's thread,
     * because interface calls such as getLocation arrive on a background thread.
     */
    fun sendCallback(id: String, json: String) {
        if (id.isBlank()) return
        val script = "window.__songtrunkNativeCallback && window.__songtrunkNativeCallback(\"${id}\", ${json});"
        webView.post { webView.evaluateJavascript(script, null) }
    }

    @JavascriptInterface fun platform() = json("platform" to "android")

    @JavascriptInterface fun version() = json("version" to "3.0.0", "code" to 300)

    /**
     * Returns a fixed origin together with the host currently reported by DomainGuard.
     */
    @JavascriptInterface fun site() = json("origin" to "https://www.portal.example", "host" to DomainGuard.INSTANCE.host())

    @JavascriptInterface fun share(text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
        activity.startActivity(Intent.createChooser(sendIntent, "分享给同事"))
    }

    /**
     * Reading the connected network needs fine location permission. Without it, or on any
     * exception, the reply has available false and a reason string, and no exception reaches the
     * page.
     */
    @JavascriptInterface fun getWifi(): String {
        if (Permissions.check(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return json("available" to false, "ssid" to "", "reason" to "PERMISSION_DENIED")
        }
        return try {
            val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val info = wifi.connectionInfo
            // Strips the quotes the platform wraps around SSIDs, so a quoted "Office" becomes
            // Office. The next line treats blank, the unknown placeholder and 0x as no usable
            // network.
            val ssid = info?.ssid?.trim('"').orEmpty()
            if (ssid.isBlank() || ssid.equals("<unknown ssid>", true) || ssid == "0x") return json("available" to false, "ssid" to "", "reason" to "ANDROID_10_LIMIT_OR_WIFI_OFF")
            val bssid = info?.bssid ?: ""
            json("available" to true, "ssid" to ssid, "bssid" to bssid)
        } catch (error: Throwable) { json("available" to false, "ssid" to "", "reason" to (error.message ?: "WIFI_ERROR")) }
    }

    @JavascriptInterface fun download(url: String, fileName: String) {
        if (!DomainGuard.INSTANCE.isAllowed(url) && !url.startsWith("https://")) { Toast.makeText(activity, "仅允许下载 https 资源", Toast.LENGTH_SHORT).show(); return }
        try {
            if (!isInsideDownloads(fileName)) { Toast.makeText(activity, "文件名无效", Toast.LENGTH_SHORT).show(); return }
            val request = DownloadManager.Request(Uri.parse(url)).setTitle(fileName).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            request.addRequestHeader("User-Agent", "SongTrunkAndroid/3.0.0")
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(activity, "开始下载：$fileName", Toast.LENGTH_SHORT).show()
        } catch (error: Throwable) { Toast.makeText(activity, "下载失败：${error.message.orEmpty()}", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Resolves the Downloads folder and the requested name to canonical paths and accepts the name
     * only if it lands strictly below that folder. With base /sdcard/Download, a.mp3 passes.
     * ../a.mp3 becomes /sdcard/a.mp3 and fails. An empty name resolves to the base itself, which
     * lacks the trailing separator, so it fails too.
     */
    @Suppress("DEPRECATION")
    private fun isInsideDownloads(fileName: String): Boolean {
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
        val target = File(base, fileName).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    @JavascriptInterface fun openExternal(url: String): String {
        // 不打开浏览器，只把链接复制到粘贴板并提示
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("松小助外链", url))
        Toast.makeText(activity, "外部链接已复制，未自动打开浏览器", Toast.LENGTH_SHORT).show()
        return json("copied" to true, "opened" to false)
    }

    /**
     * Fires one 18 ms vibration at default strength. Any exception is swallowed and the reply is
     * ok true either way.
     */
    @JavascriptInterface fun haptic(): String {
        try {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Throwable) {}
        return json("ok" to true)
    }

    /**
     * Changes no state: it echoes enabled back with a fixed by label.
     */
    @JavascriptInterface fun keepAlive(enabled: Boolean): String = json("enabled" to enabled, "by" to "site-heartbeat+30d-session")

    /** 基础生物识别（指纹/面容）验证。失败原因原样返回。 */
    @JavascriptInterface fun biometric(cbId: String) = activity.runOnUiThread {
        // The whole body runs inside runOnUiThread, so the JavaScript call returns nothing and the
        // result reaches the page only through cbId.
        try {
            // API 28 and above use MainExecutors.mainExecutor; earlier versions use a
            // HandlerExecutor over the main looper.
            val executor: Executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MainExecutors.mainExecutor(activity)
            } else {
                HandlerExecutor(Handler(activity.mainLooper))
            }
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    sendCallback(cbId, json("ok" to true))
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    sendCallback(cbId, json("ok" to false, "reason" to errString.toString()))
                }
                // A single unrecognised attempt does not end the prompt, so nothing is sent. The
                // page hears back only on success or on an error, and pressing the negative button
                // is reported as an error.
                override fun onAuthenticationFailed() {}
            }
            val prompt = BiometricPrompt(activity, executor, callback)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("松小助快捷解锁")
                .setSubtitle("验证后直接进入，不用再输密码")
                .setNegativeButtonText("改用密码")
                .build()
            prompt.authenticate(promptInfo)
        } catch (e: Throwable) {
            // Exceptions while building or starting the prompt are reported to the page as ok
            // false.
            sendCallback(cbId, json("ok" to false, "reason" to (e.message ?: "BIOMETRIC_UNAVAILABLE")))
        }
    }

    /**
     * Uses only cached last-known positions, trying GPS before network, and never requests a new
     * fix. Every outcome, including denied permission, goes through sendCallback and is not
     * returned.
     */
    @JavascriptInterface fun getLocation(cbId: String) {
        if (Permissions.check(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendCallback(cbId, json("ok" to false, "reason" to "PERMISSION_DENIED")); return
        }
        try {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // 优先 GPS，其次网络；取最近一次已知位置
            val loc: Location? = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (loc == null) {
                sendCallback(cbId, json("ok" to false, "reason" to "NO_FIX")); return
            }
            sendCallback(cbId, json(
                "ok" to true,
                "lat" to loc.latitude,
                "lng" to loc.longitude,
                "accuracy" to loc.accuracy,
                "provider" to (loc.provider ?: "")
            ))
        } catch (e: Throwable) {
            sendCallback(cbId, json("ok" to false, "reason" to (e.message ?: "LOCATION_ERROR")))
        }
    }

    /**
     * Cookies and web storage are wiped on the calling thread. The activity's WebView cache, form
     * data and history are cleared on the UI thread, which WebView methods require. cleared true
     * is returned before that UI work has run.
     */
    @JavascriptInterface fun clearData(): String {
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.WebStorage.getInstance().deleteAllData()
        activity.runOnUiThread {
            activity.webView.clearCache(true)
            activity.webView.clearFormData()
            activity.webView.clearHistory()
        }
        return json("cleared" to true)
    }

    /**
     * Shows the pending count as a low-importance notification, or removes it when the count is
     * zero or less. Values are put on a blank Notification, copied onto the builder, and the
     * result is posted under id 7 or handed to the side channel.
     */
    @Suppress("DEPRECATION")
    @JavascriptInterface fun badge(count: Int) {
        val c = activity
        val compat = NotificationHelper(c)
        val sdk = Build.VERSION.SDK_INT
        // On API 33 and above without notification permission, the method returns with nothing
        // posted or cancelled, so an earlier notification stays as it was.
        if (sdk >= Build.VERSION_CODES.TIRAMISU &&
            Permissions.check(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = compat.notificationManager
        // Cancels the same tag and id that notify uses below, which removes the existing badge; a
        // count of 0 never builds a notification.
        if (count <= 0) { nm.cancel(null, 7); return }
        // 确保渠道存在
        val ch = NotificationChannel("songtrunk_todo", "松小助待办", NotificationManager.IMPORTANCE_LOW)
        val notificationManager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(ch)
        // 以下列表始终为空
        val actions = ArrayList<Any>()
        val persons = ArrayList<Any>()
        val invisibleActions = ArrayList<Any>()
        // This blank Notification supplies the values read back in the builder chain: the
        // timestamp set here, plus unset fields such as icon level, content view, vibration and
        // lights.
        val n = Notification().apply { `when`=System.currentTimeMillis(); audioStreamType=Notification.STREAM_DEFAULT }
        var fallbackPeople = ArrayList<String>()
        n.icon = R.mipmap.ic_launcher
        // 标题与正文最长 5120 字符
        val fullTitle = "松小助"
        // The title has 3 characters. For a count of 12 the body reads 你有 12 条待办与提醒, which has 12
        // characters. Both stay far below 5120, so subSequence is not reached.
        val title: CharSequence = if (fullTitle.length > 5120) fullTitle.subSequence(0, 5120) else fullTitle
        val fullBody = "你有 $count 条待办与提醒"
        val body: CharSequence = if (fullBody.length > 5120) fullBody.subSequence(0, 5120) else fullBody
        // Clears the ongoing bit so the setOngoing test below reads false.
        n.flags = n.flags and Notification.FLAG_ONGOING_EVENT.inv()
        val bundle = Bundle()
        val b = BuilderCompat.create(c, "songtrunk_todo")
        b.setWhen(n.`when`).setSmallIcon(n.icon, n.iconLevel)
            .setContent(n.contentView).setTicker(n.tickerText, null)
            .setVibrate(n.vibrate).setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
            .setOngoing(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setAutoCancel(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
            .setDefaults(n.defaults).setContentTitle(title).setContentText(body).setContentInfo(null)
            .setContentIntent(null).setDeleteIntent(n.deleteIntent)
            .setFullScreenIntent(null, n.flags and Notification.FLAG_HIGH_PRIORITY != 0)
            .setNumber(count).setProgress(0,0,false)
        BuilderIcons.setLargeIcon(b, null)
        b.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT)
        val actionIterator = actions.iterator()
        if (actionIterator.hasNext()) {
            Sink.consume(actionIterator.next())
            throw NullPointerException()
        }
        b.setShowWhen(true)
        BuilderFlags.setLocalOnly(b, false)
        BuilderFlags.setGroup(b, null)
        BuilderFlags.setSortKey(b, null)
        BuilderFlags.setGroupSummary(b, false)
        BuilderExtras.setCategory(b, null)
        BuilderExtras.setColor(b, Notification.COLOR_DEFAULT)
        BuilderExtras.setVisibility(b, Notification.VISIBILITY_PRIVATE)
        BuilderExtras.setPublicVersion(b, null)
        BuilderExtras.setSound(b, n.sound, n.audioAttributes)
        if (sdk < Build.VERSION_CODES.P) {
            val personNames = ArrayList<String>(persons.size)
            val personIterator = persons.iterator()
            if (personIterator.hasNext()) {
                Sink.consume(personIterator.next())
                throw NullPointerException()
            }
            val merged = CompactSet<String>(fallbackPeople.size + personNames.size)
            merged.addAll(personNames)
            merged.addAll(fallbackPeople)
            fallbackPeople = ArrayList(merged)
        }
        // fallbackPeople is reassigned only in the pre-API-28 branch, from the merged person
        // lists.
        if (fallbackPeople.isNotEmpty()) {
            for (p in fallbackPeople) BuilderExtras.addPerson(b, p)
        }
        val extras: Bundle?
        if (invisibleActions.size > 0) {
            extras = Bundle()
            val carExtensions = extras.getBundle("android.car.EXTENSIONS") ?: Bundle()
            val carExtensionsCopy = Bundle(carExtensions)
            val invisibleBundle = Bundle()
            if (invisibleActions.size > 0) {
                Sink.consume(invisibleActions[0])
                throw NullPointerException()
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle)
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle)
            extras.putBundle("android.car.EXTENSIONS", carExtensions)
            bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy)
        } else {
            extras = null
        }
        b.setExtras(extras)
        BuilderInputs.setRemoteInputHistory(b, null)
        BuilderCompat.setBadgeIconType(b, Notification.BADGE_ICON_NONE)
        BuilderCompat.setSettingsText(b, null)
        BuilderCompat.setShortcutId(b, null)
        BuilderCompat.setTimeoutAfter(b, 0L)
        BuilderCompat.setGroupAlertBehavior(b, Notification.GROUP_ALERT_ALL)
        // The channel id constant is not empty, so this branch runs. It clears sound, default
        // alerts, lights and vibration on the builder, leaving alerting to the channel.
        if (!TextUtils.isEmpty("songtrunk_todo")) {
            b.setSound(null).setDefaults(0).setLights(0,0,0).setVibrate(null)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val personIterator = persons.iterator()
            if (personIterator.hasNext()) {
                Sink.consume(personIterator.next())
                throw NullPointerException()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BuilderBubbles.setAllowSystemGeneratedContextualActions(b, true)
            BuilderBubbles.setBubbleMetadata(b, null)
        }
        val builtNotification = b.build()
        val extraBundle = builtNotification.extras
        // When the built notification's extras carry the useSideChannel flag, it is sent to a
        // SideChannelManager as message 0 and any local id-7 copy is cancelled; otherwise it is
        // posted directly. The manager is created lazily under NotificationHelper.lock, so
        // concurrent calls share one instance.
        if (extraBundle != null && extraBundle.getBoolean("android.support.useSideChannel")) {
            val task = SideChannelTask(compat.context.packageName, builtNotification)
            synchronized(NotificationHelper.lock) {
                if (NotificationHelper.sideChannel == null) {
                    NotificationHelper.sideChannel = SideChannelManager(compat.context.applicationContext)
                }
                NotificationHelper.sideChannel!!.handler.obtainMessage(0, task).sendToTarget()
            }
            nm.cancel(null, 7)
        } else {
            nm.notify(null, 7, builtNotification)
        }
    }

    /**
     * Builds a flat JSON object from the pairs in order. A repeated key keeps its last value, and
     * under org.json rules a null value leaves the key out.
     */
    companion object { fun json(vararg pairs: Pair<String, Any?>): String = org.json.JSONObject().apply { pairs.forEach { (k,v) -> put(k,v) } }.toString() }
}
