/*
 * Robolectric tests that drive the app's launcher activity through its WebView, swipe-refresh
 * layout, back handling, download paths and the "Android" JavaScript bridge. Each test starts from
 * launch(), then calls into the activity through Robolectric shadows (WebViewClient, download
 * listener, looper, dialogs, DownloadManager) and asserts on what the shadows recorded. Tests that
 * depend on delayed work advance the main looper by fixed amounts, so those waits bound the delays
 * the activity may use. The last test forces SDK_INT to 28 and restores it in a finally block,
 * because the field is static and would otherwise leak into later tests.
 */
package com.example.sksmartclasses;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the activity that the manifest's launcher entry names, as the host does. */
    static Activity launch() throws ClassNotFoundException {
        // The activity class is never named here; whatever the manifest marks as the launcher
        // entry is what every test exercises, and a missing launcher entry leaves the intent null
        // and fails the next line.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.sksmartclasses");
        // asSubclass throws ClassCastException if the launcher component is not an Activity, so a
        // misconfigured manifest fails loudly rather than launching something else.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume, so the WebView is configured and the first page
        // load has been requested before any test inspects it.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void startShowsTheSiteInTheWebViewWithTheBridge() throws Exception {
        Activity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(activity.findViewById(R.id.swipe_refresh_layout) instanceof SwipeRefreshLayout);
        // The WebView must be the direct child of the SwipeRefreshLayout for the pull gesture to
        // apply to it.
        assertEquals(activity.findViewById(R.id.swipe_refresh_layout), webView.getParent());
        TypedValue colorPrimary = new TypedValue();
        // Passing true resolves attribute references, so data holds the final colour value rather
        // than a resource id.
        assertTrue(activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, colorPrimary, true));
        assertEquals(0xFF6200EE, colorPrimary.data);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertFalse(webView.getSettings().getDisplayZoomControls());
        assertTrue(CookieManager.getInstance().acceptCookie());
        ShadowWebView shadowWebView = shadowOf(webView);
        // The injected page script calls methods on this name, so renaming the bridge breaks both
        // the reporting script and the download hook.
        assertNotNull(shadowWebView.getJavascriptInterface("Android"));
        // Only the most recent loadUrl is recorded, so this proves the start page was the last
        // load made during setup.
        assertEquals("https://school.example/", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void linksLoadInTheSameWebView() throws Exception {
        WebView webView = launch().findViewById(R.id.webview);
        // The proxy answers every WebResourceRequest method with the same Uri, which is enough
        // because only the URL of the request is read here.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://school.example/notices"));
        // Returning true means the client consumed the navigation itself; with the next assertion
        // it shows the link was loaded into this WebView instead of being handed to another app.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        assertEquals("https://school.example/notices", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageStopsTheSpinnerAndGetsTheReportingScript() throws Exception {
        Activity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        SwipeRefreshLayout swipeRefreshLayout = activity.findViewById(R.id.swipe_refresh_layout);
        // Refreshing is forced on first so the following assertion proves onPageFinished turned it
        // off.
        swipeRefreshLayout.setRefreshing(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://school.example/");
        assertFalse(swipeRefreshLayout.isRefreshing());
        // The script injected when a page finishes is captured as the last JavaScript evaluated on
        // the WebView.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Rhino runs the captured script against hand-built stubs of window, document and the
        // bridge; enter binds a context to this thread and the finally block must release it.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            // Each stub appends to calls, so the joined array records the exact order in which
            // history calls and bridge reports happened.
            String page = "var calls = []; var document = { addEventListener: function() {} };"
                    + " var Android = { onNavigationChange: function(url) { calls.push('reported ' + url); } };"
                    + " var window = { location: { href: 'https://school.example/' }, addEventListener: function() {}, history: {"
                    + " pushState: function(state, unused, url) { calls.push('pushed ' + url); },"
                    + " replaceState: function(state, unused, url) { calls.push('replaced ' + url); } } };";
            // After the script runs, the page calls pushState('/results') then
            // replaceState('/fees'); the expected string shows each wrapper first calls the
            // original method and then reports the same URL, e.g. "pushed /results" followed by
            // "reported /results".
            Object calls = js.evaluateString(js.initStandardObjects(), page + script
                    + " window.history.pushState({}, '', '/results'); window.history.replaceState({}, '', '/fees'); calls.join();", "page", 1, null);
            assertEquals("pushed /results,reported /results,replaced /fees,reported /fees", calls);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // These substring checks pin the exact text of the popstate listener and the link-click
        // download filter, so any whitespace change in the injected script fails them.
        assertTrue(script.contains("addEventListener('popstate', function(event) { Android.onNavigationChange("));
        assertTrue(script.contains("link.href.includes('download') || link.href.match(/\\.(pdf|doc|docx|zip)$/i))) {     Android.onDownloadRequest(link.href);"));
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        Activity activity = launch();
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection; this ties the test to the androidx field name.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.findViewById(R.id.swipe_refresh_layout), "mListener");
        listener.onRefresh();
        // Exactly one reload is expected, so the refresh handler must not also call loadUrl or
        // reload twice.
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webview)).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeExiting() throws Exception {
        Activity activity = launch();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        // Faking history lets the first back press take the in-WebView branch.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        // Idling a full second lets any delayed back handling finish before checking that goBack
        // ran once and no exit dialog appeared.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, webView.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        webView.setCanGoBack(false);
        activity.onBackPressed();
        // With no WebView history, back first asks the page itself to go back, and the dialog is
        // not shown yet.
        assertEquals("window.history.back();", webView.getLastEvaluatedJavascript());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After 500 ms the exit prompt has appeared, so the activity must post it with a delay no
        // longer than that.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage());
        // The negative button dismisses the prompt and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The positive button on a fresh prompt finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewDownloadIsEnqueuedWithCookieAndUserAgentOrToastsItsFailure() throws Exception {
        Activity activity = launch();
        // The cookie is set for the exact download URL so the listener can look it up and forward
        // it as a header.
        CookieManager.getInstance().setCookie("https://school.example/files/x", "session=42");
        DownloadListener listener = shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener();
        // The filename inside Content-Disposition becomes the request title, here "timetable.pdf".
        listener.onDownloadStart("https://school.example/files/x", "TestAgent", "attachment; filename=\"timetable.pdf\"", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://school.example/files/x", request.getUri().toString());
        assertEquals("timetable.pdf", request.getTitle());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

        // DownloadManager.Request accepts only http and https URIs, so the ftp URL throws; the
        // listener catches it, leaves the count at 1 and toasts the message prefix.
        listener.onDownloadStart("ftp://school.example/x.pdf", "TestAgent", null, "application/pdf", 100);
        assertEquals(1, downloads.getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
    }

    @Test
    public void bridgeDownloadIsEnqueuedWithTheWebViewsUserAgent() throws Exception {
        Activity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // Bridge methods are invoked off the main thread, so the call runs on a separate executor
        // and get() waits for it to return.
        Executors.newSingleThreadExecutor().submit(() -> ReflectionHelpers.callInstanceMethod(bridge, "onDownloadRequest",
                ClassParameter.from(String.class, "https://school.example/download/report.pdf"))).get();
        // Idling the main looper afterwards lets any work the bridge posted to the main thread run
        // before the requests are counted.
        ShadowLooper.idleMainLooper();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://school.example/download/report.pdf", request.getUri().toString());
        // This path takes its User-Agent from the WebView settings, since the bridge receives only
        // the URL.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", webView.getSettings().getUserAgentString())));
    }

    @Test
    public void bridgeNavigationIsLogged() throws Exception {
        WebView webView = launch().findViewById(R.id.webview);
        // Called directly on the test thread; the method only logs, so no looper idling is needed
        // before reading the log.
        ReflectionHelpers.callInstanceMethod(shadowOf(webView).getJavascriptInterface("Android"), "onNavigationChange",
                ClassParameter.from(String.class, "https://school.example/results"));
        assertTrue(ShadowLog.getLogsForTag("WebViewDebug").stream()
                .anyMatch(log -> log.msg.equals("JS Navigation detected: https://school.example/results")));
    }

    /** Answers the permission request that the activity made last, as the host does. */
    static void answerPermissionRequest(ShadowActivity activity, int result) {
        // The framework sends a permission request as an activity started for result; feeding back
        // this result with matching name and grant arrays delivers it to the activity's permission
        // callback, so both arrays must have one entry each.
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void onAndroid9StorageIsAskedForAndAPendingDownloadWaitsForIt() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The storage request is expected only on this platform level; the original value is saved
        // first and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Activity activity = launch();
            ShadowActivity shadowActivity = shadowOf(activity);
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowActivity.getLastRequestedPermission().requestedPermissions);
            // The request code 100 is asserted so the activity's result handler matches the same
            // code.
            assertEquals(100, shadowActivity.getLastRequestedPermission().requestCode);

            // A denial is answered with an explanatory dialog rather than silently ignored.
            answerPermissionRequest(shadowActivity, PackageManager.PERMISSION_DENIED);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Storage permission is required to download files. Please enable it in Settings.", shadowOf(dialog).getMessage());
            // The positive button opens the app-details settings screen for this package, checked
            // through its action and package URI.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent settings = shadowActivity.getNextStartedActivity();
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
            assertEquals("package:com.example.sksmartclasses", settings.getDataString());

            // With the rationale flag set, the download below is expected to ask for the
            // permission again instead of enqueuing at once.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
            shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener()
                    .onDownloadStart("https://school.example/a.pdf", "TestAgent", null, "application/pdf", 100);
            ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
            // The download is held pending: no request reaches DownloadManager until the
            // permission is granted.
            assertEquals(0, downloads.getRequestCount());
            answerPermissionRequest(shadowActivity, PackageManager.PERMISSION_GRANTED);
            // Granting enqueues the held URL exactly once, confirming the pending download was
            // kept across the permission round trip.
            assertEquals(1, downloads.getRequestCount());
            assertEquals("https://school.example/a.pdf", shadowOf(downloads.getRequest(0)).getUri().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
