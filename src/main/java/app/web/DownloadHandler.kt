/*
 * Sends every WebView download down the bridge's download path, so it gets the same name and https
 * checks as downloads the page asks for.
 */
package app.web

import android.webkit.DownloadListener

import com.ixbelix.songtrunk.DomainGuard
import com.ixbelix.songtrunk.MainActivity

/**
 * 网页发起的下载交给 JsBridge.download，文件名由 DomainGuard 推断。
 */
class DownloadHandler(val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Only the URL and Content-Disposition are used; the user agent, MIME type and length are
        // ignored.
        activity.jsBridge.download(url, DomainGuard.INSTANCE.guessFileName(url, contentDisposition))
    }
}
