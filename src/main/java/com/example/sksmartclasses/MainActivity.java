/*
 * Hosts a single full-screen WebView that opens the start page and keeps every later navigation
 * inside the app. A script injected after each page load reports history changes and download-link
 * clicks through the "Android" JavaScript bridge. Downloads reach startDownload either from the
 * WebView's download listener or from that bridge. On API 23 to 28, a download without storage
 * permission is parked in the two pending fields, and onRequestPermissionsResult starts it once
 * the permission is granted. Back presses walk the WebView history first and offer to exit only
 * when the start page is showing.
 */
package com.example.sksmartclasses;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "WebViewDebug";
    private static final int STORAGE_PERMISSION_CODE = 100;
    /**
     * Together with pendingDownloadUrl, this holds the single download waiting for permission; a
     * second request before the grant overwrites the first.
     */
    private String pendingDownloadDisposition;
    private String pendingDownloadUrl;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.webView = findViewById(R.id.webview);
        this.swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        // The name "Android" must match the object the injected script calls, as in
        // Android.onDownloadRequest.
        this.webView.addJavascriptInterface(new WebAppInterface(), "Android");
        // This asks for storage permission up front, but only on API 23 to 28, the same range in
        // which checkPermission can return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            Log.d(TAG, "Permission denied to WRITE_EXTERNAL_STORAGE - requesting it");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
        this.webView.loadUrl("https://school.example/");
        Log.d(TAG, "Initial URL loaded: https://school.example/");
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d(MainActivity.TAG, "shouldOverrideUrlLoading: " + url);
                // Every URL, including links to other hosts, is loaded into this same WebView, and
                // returning true stops the system from handing the link to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(MainActivity.TAG, "Page started: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This clears the pull-to-refresh spinner on every finished load, whether or not a
                // swipe started it.
                MainActivity.this.swipeRefreshLayout.setRefreshing(false);
                Log.d(MainActivity.TAG, "Page finished: " + url + ", WebView history size: " + view.copyBackForwardList().getSize());
                // Reports history changes and download link clicks back to the app
                String script = "(function() { var pushState = window.history.pushState, replaceState = window.history.replaceState; window.history.pushState = function(state, unused, url) { pushState.apply(window.history, arguments); Android.onNavigationChange(url ? url : window.location.href); }; window.history.replaceState = function(state, unused, url) { replaceState.apply(window.history, arguments); Android.onNavigationChange(url ? url : window.location.href); }; window.addEventListener('popstate', function(event) { Android.onNavigationChange(window.location.href); }); document.addEventListener('click', function(e) {   let link = e.target.closest('a');   if (link && link.href && (link.href.includes('download') || link.href.match(/\\.(pdf|doc|docx|zip)$/i))) {     Android.onDownloadRequest(link.href);     e.preventDefault();   } });})();";
                // The script runs again after every page finish. The click handler matches links
                // whose href contains "download" or ends in .pdf, .doc, .docx or .zip, ignoring
                // case. For example, "/files/Notes.PDF" matches, while "/notes.pdf?v=2" does not
                // match the extension pattern because $ anchors the pattern at the end of the
                // href. A match cancels the browser's own navigation and hands the URL to the
                // bridge.
                view.evaluateJavascript(script, null);
            }
        });
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(MainActivity.TAG, "Download listener triggered: URL=" + url + ", MIME=" + mimetype + ", Disposition=" + contentDisposition);
                // Below API 29, the download is deferred when checkPermission fails.
                // checkPermission can fail only on API 23 to 28, so on older versions this branch
                // always goes straight to startDownload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !MainActivity.this.checkPermission()) {
                    MainActivity.this.pendingDownloadUrl = url;
                    MainActivity.this.pendingDownloadDisposition = contentDisposition;
                    MainActivity.this.requestPermission();
                } else {
                    MainActivity.this.startDownload(url, contentDisposition, mimetype, userAgent);
                }
            }
        });
        // A pull reloads the current page, and onPageFinished later stops the spinner.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            this.webView.reload();
            Log.d(TAG, "Refreshing page: " + this.webView.getUrl());
        });
    }

    @Override
    public void onBackPressed() {
        // When the WebView has history, one back press moves one entry back and the activity stays
        // open.
        if (this.webView != null && this.webView.canGoBack()) {
            Log.d(TAG, "Back pressed, WebView history size: " + this.webView.copyBackForwardList().getSize());
            this.webView.goBack();
            return;
        }
        Log.d(TAG, "No WebView history, attempting JS back");
        // With no WebView history, the script-driven history back is tried instead. After 500 ms,
        // the current URL is compared with the start URL, and the exit dialog appears only on an
        // exact match. Any other page simply stays put.
        this.webView.evaluateJavascript("window.history.back();", null);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.d(TAG, "After JS back, current URL: " + this.webView.getUrl());
            if ("https://school.example/".equals(this.webView.getUrl())) {
                Log.d(TAG, "At initial page, showing exit dialog");
                new AlertDialog.Builder(this).setMessage("Are you sure you want to exit?").setPositiveButton("Yes", (dialog, which) -> {
                    // Only here does the default back behaviour run, which closes the activity.
                    super.onBackPressed();
                }).setNegativeButton("No", null).show();
            }
        }, 500L);
    }

    private boolean checkPermission() {
        // Runtime permission is checked only from API 23 through 28; outside that range the method
        // reports true without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.d(TAG, "Checking WRITE_EXTERNAL_STORAGE permission: " + (result == PackageManager.PERMISSION_GRANTED));
            return result == PackageManager.PERMISSION_GRANTED;
        }
        Log.d(TAG, "No permission check needed (API < 23 or API >= 29)");
        return true;
    }

    private void requestPermission() {
        Log.d(TAG, "Requesting WRITE_EXTERNAL_STORAGE permission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // When the rationale flag is false, the Settings dialog is shown instead of the system
            // prompt. Choosing Settings opens this app's details screen.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d(TAG, "Permission permanently denied, directing to settings");
                new AlertDialog.Builder(this).setMessage("Storage permission is required to download files. Please enable it in Settings.").setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }).setNegativeButton("Cancel", null).show();
            } else {
                // The result arrives in onRequestPermissionsResult under STORAGE_PERMISSION_CODE.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            }
        }
    }

    private void startDownload(String url, String contentDisposition, String mimeType, String userAgent) {
        Log.d(TAG, "Starting download: " + url);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // This copies the WebView's cookies for the URL onto the request, so DownloadManager
            // sends the same session the page was using.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            // The file name is derived from the URL, the disposition and the MIME type. Callers
            // from the JS bridge or from a pending retry pass null for the disposition or the MIME
            // type, so those names rest more on the URL.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            if (fileName == null || fileName.isEmpty()) {
                // When no name comes back, the fallback is "download_" followed by the current
                // millisecond count and ".file".
                fileName = "download_" + System.currentTimeMillis() + ".file";
            }
            request.setTitle(fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved to the public Downloads folder under the chosen name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Download enqueued: " + fileName);
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for STORAGE_PERMISSION_CODE starts the parked download. The download runs
        // with a null MIME type and the WebView's user agent, and both pending fields are then
        // cleared so it is not started twice.
        if (requestCode == STORAGE_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Storage permission granted");
            if (this.pendingDownloadUrl != null) {
                startDownload(this.pendingDownloadUrl, this.pendingDownloadDisposition, null, this.webView.getSettings().getUserAgentString());
                this.pendingDownloadUrl = null;
                this.pendingDownloadDisposition = null;
            }
            return;
        }
        Log.d(TAG, "Storage permission denied");
        // Any other outcome, including a denial or a different request code, goes back through
        // requestPermission, which either asks again or points to Settings.
        requestPermission();
    }

    /**
     * Exposed to page JavaScript as "Android". Its methods run on a WebView background thread
     * rather than the main thread.
     */
    private class WebAppInterface {
        @JavascriptInterface
        public void onNavigationChange(String url) {
            // This only logs the URL; no app state changes on navigation.
            Log.d(MainActivity.TAG, "JS Navigation detected: " + url);
        }

        @JavascriptInterface
        public void onDownloadRequest(String url) {
            Log.d(MainActivity.TAG, "JS Download request: " + url);
            // Permission checks, dialogs and DownloadManager work are moved onto the UI thread,
            // because this call arrives from JavaScript off that thread.
            MainActivity.this.runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !MainActivity.this.checkPermission()) {
                    MainActivity.this.pendingDownloadUrl = url;
                    // A bridge request has no Content-Disposition, so the pending disposition is
                    // cleared to avoid reusing one from an earlier download.
                    MainActivity.this.pendingDownloadDisposition = null;
                    MainActivity.this.requestPermission();
                } else {
                    MainActivity.this.startDownload(url, null, null, MainActivity.this.webView.getSettings().getUserAgentString());
                }
            });
        }
    }
}
