/*
 * Ties WebView page events to MainActivity. Load progress drives activity.progressBar. A file pick
 * is parked in activity.fileCallback until the activity's result handler answers it. Geolocation
 * prompts are answered at once by DomainGuard, with no dialog.
 */
package app.web

import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.ixbelix.songtrunk.DomainGuard
import com.ixbelix.songtrunk.MainActivity

/**
 * 加载进度条、文件选择（请求码 1002，由 MainActivity.onActivityResult 回传）和网页定位授权（仅限本站）。
 */
class ChromeClient(val activity: MainActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activity.progressBar.progress = newProgress
        // The bar shows below 100 and hides at 100: 40 gives VISIBLE, 100 gives GONE.
        activity.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // A second chooser opened before a result arrives overwrites the earlier callback.
        activity.fileCallback = filePathCallback
        activity.startActivityForResult(fileChooserParams.createIntent(), 1002)
        // Returning true tells the WebView that the callback will be answered later.
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // The third argument false means the answer is not remembered, so each request asks again.
        callback.invoke(origin, DomainGuard.INSTANCE.isAllowed(origin), false)
    }
}
