/*
 * Hosts the WebView that shows the web app. onCreate configures the WebView, attaches the page,
 * chrome and download handlers and the JavaScript bridge, asks for location access, then loads an
 * allowed deep link or DomainGuard's entry URL. Back walks the WebView history first and only
 * closes the activity on a second press within two seconds. Results for request 1002 go to the
 * pending fileCallback, and the end of location request 1001 is reported to the page through
 * JavaScript.
 */
package com.ixbelix.songtrunk;

import app.web.ChromeClient;
import app.web.DownloadHandler;
import app.web.JsBridge;
import app.web.PageWebViewClient;

import app.savedstate.StateBundleProvider;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.BaseActivity;
import base.ContextListener;

public final class MainActivity extends BaseActivity {

    public static final String[] LOCATION_PERMISSIONS = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    public WebView webView;
    public ProgressBar progressBar;
    public JsBridge jsBridge;
    /**
     * Read and then cleared by onActivityResult for request 1002.
     */
    public ValueCallback fileCallback;
    /**
     * Starts at 0, so the first back press with no history always shows the toast instead of
     * exiting.
     */
    public long lastBackPressTime;

    public MainActivity() {
        // Register the delegate's saved-state provider and a context listener.
        stateController.registry.registerSavedStateProvider("androidx:appcompat", new StateBundleProvider(this));
        addContextListener(new ContextListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bar_dark));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bar_dark));

        webView = findViewById(R.id.web);
        progressBar = findViewById(R.id.progress);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        // File and content URLs stay blocked, and http resources are never allowed in https pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUserAgentString(settings.getUserAgentString() + " SongTrunkAndroid/3.0.0");

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        
        // Added before loadUrl below, so the first page loaded already has window.SongTrunkBridge.
        JsBridge jsBridge = new JsBridge(this, webView);
        this.jsBridge = jsBridge;
        webView.addJavascriptInterface(jsBridge, "SongTrunkBridge");

        // Ask for location access at start.
        ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, 1001);

        // An allowed deep link opens directly; anything else falls back to the entry point.
        Intent intent = getIntent();
        Uri data = intent != null ? intent.getData() : null;
        String target = (data != null && DomainGuard.INSTANCE.isAllowed(data.toString()))
                ? data.toString()
                : DomainGuard.INSTANCE.entry();
        webView.loadUrl(target);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Presses at t=5000 and t=6500 ms exit; presses at 5000 and 7100 only show the toast again
        // and move the timer.
        if (currentTimeMillis - this.lastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            this.lastBackPressTime = currentTimeMillis;
            Toast.makeText(this, "再按一次返回键退出松小助", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here only while the WebView has history.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] parseResult = null;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            // On cancel or missing data the callback gets null, which WebView treats as no file
            // chosen.
            if (resultCode == RESULT_OK && data != null) {
                parseResult = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            if (this.fileCallback != null) {
                this.fileCallback.onReceiveValue(parseResult);
            }
            // Cleared after delivering its value; other request codes leave the callback in place.
            this.fileCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whether access was granted or denied, and the grant results are not passed on; the
        // && chain does nothing if the page defines no hook.
        if (requestCode == 1001) {
            // Let the page know the location permission request has finished.
            webView.evaluateJavascript("window.SongTrunkNative&&window.SongTrunkNative.onPermission&&window.SongTrunkNative.onPermission('location');", null);
        }
    }
}
