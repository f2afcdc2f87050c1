/*
 * Builds the screen in code, with a WebView under a centred spinner, and wires it to a
 * VinylWebController. The controller gets the view, the JavaScript bridge and the activity, which
 * serves both as mainActivity and as the event listener. Page and bridge events come back through
 * the WebEventListener methods, which mostly show or hide the spinner and show errors as toasts.
 * Downloads go to the controller, and their completion broadcasts go to the shared
 * DownloadReceiver. All of this wiring must be in place before resetToLanding starts the first
 * load at the end of onCreate.
 */
package com.otis.cx.views

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat

import vinyl.PushNotifications
import vinyl.bridge.VinylJsBridge
import vinyl.bridge.VinylProfile
import vinyl.storage.VinylCookieStore
import vinyl.storage.VinylPreferences
import vinyl.webview.BridgeLoadedCallback
import vinyl.webview.DownloadReceiver
import vinyl.webview.VinylWebController
import vinyl.webview.WebEventListener

/** The app's start: shows the Vinyl portal in a WebView. */
class MainActivity : Activity(), WebEventListener {

    /**
     * These are set in onCreate and read by the menu, back and listener methods; being lateinit,
     * reading one before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var controller: VinylWebController
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    /**
     * One instance is handed to the controller, which can record enqueued ids in it, and is also
     * registered for the broadcast. A completion is therefore matched against the downloads
     * started from this activity.
     */
    private val downloadReceiver = DownloadReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferences = VinylPreferences(this)
        controller = VinylWebController(preferences, VinylCookieStore(preferences), downloadReceiver)

        webView = WebView(this)
        // JavaScript is off by default in a WebView, and both the AndroidJS bridge and
        // checkRouter's evaluateJavascript need it on.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        val layout = FrameLayout(this)
        layout.addView(webView)
        // The spinner is added after the WebView, so the FrameLayout draws it on top, centred at
        // its own size.
        layout.addView(progressBar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(layout)

        val vinylJs = VinylJsBridge(webView, controller)
        // These links are set before resetToLanding below starts any load.
        controller.webView = webView
        controller.vinylJs = vinylJs
        controller.mainActivity = this
        controller.listener = this
        webView.webViewClient = controller.VinylWebViewClient()
        webView.setDownloadListener(controller)
        // The page reaches the bridge as window.AndroidJS, and the tests look it up under the same
        // name.
        webView.addJavascriptInterface(vinylJs, "AndroidJS")

        // The download manager, another app, sends the completion broadcast.
        ContextCompat.registerReceiver(this, downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
        // The singleton keeps the token that start returns, for later use.
        PushNotifications.instance.start(this)

        // The tests expect this to load the landing URL first and to leave the spinner showing.
        controller.resetToLanding()
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * The tests expect the activity's title to follow the page's title after each finished load,
     * and to be empty for a page that has none.
     */
    fun updateTitle(title: String) {
        this.title = title
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The listener returns true to mark the click as handled; onCreateOptionsMenu must also
        // return true, or the menu is not shown.
        menu.add("Reload").setOnMenuItemClickListener {
            controller.reload()
            true
        }
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back walks through the WebView's history first; only when none is left does the default
        // behaviour finish the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // WebEventListener

    override fun onReset() {
        controller.resetToLanding()
    }

    override fun onProfileSynced(profile: VinylProfile) {
        Log.i("webview", "Profile synced: $profile")
    }

    /**
     * The spinner is shown both when a navigation is asked for and when a load starts;
     * onLoadFinished and the two error methods hide it again.
     */
    override fun onNavigationRequested() {
        progressBar.visibility = View.VISIBLE
    }

    override fun onLoadStarted() {
        progressBar.visibility = View.VISIBLE
    }

    override fun onReceivedError(request: WebResourceRequest?, error: WebResourceError?) {
        progressBar.visibility = View.GONE
        // The tests expect only errors of the load the controller itself started to arrive here,
        // not those of sub-resources or of pages the WebView opened on its own.
        Toast.makeText(this, error?.description, Toast.LENGTH_LONG).show()
    }

    override fun onHttpError(request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        progressBar.visibility = View.GONE
        // The toast shows the status code, for example "HTTP error 404" for a missing page.
        Toast.makeText(this, "HTTP error ${errorResponse?.statusCode}", Toast.LENGTH_LONG).show()
    }

    override fun onLoadFinished() {
        progressBar.visibility = View.GONE
        // After each finished load, this asks the page whether Vinyl's router API is present and
        // hands the answer to BridgeLoadedCallback.
        controller.vinylJs.checkRouter(BridgeLoadedCallback)
    }

    override fun onExternalUrl(url: String) {
        // Links the controller passes out here open in another app through ACTION_VIEW; the tests
        // expect this for a phone link, which opens the dialer.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onDownloadStarted() {
        Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
    }
}
