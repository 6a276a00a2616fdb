/*
 * Lets the WebView load URLs that DomainGuard allows and cancels every other navigation, handing
 * it to the bridge.
 */
package app.web

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ixbelix.songtrunk.DomainGuard
import com.ixbelix.songtrunk.MainActivity

/**
 * 站内链接留在 WebView 中打开；其他链接不加载，交给 JsBridge.openExternal（复制并提示）。
 */
class PageWebViewClient(val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returning false lets the WebView load the allowed URL itself.
        if (DomainGuard.INSTANCE.isAllowed(url)) return false
        activity.jsBridge.openExternal(url)
        // Returning true cancels the load, so the current page stays.
        return true
    }
}
