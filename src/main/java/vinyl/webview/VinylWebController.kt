/*
 * Connects a web portal in a WebView to the native app by serving as the bridge's web listener,
 * the WebView's download listener and, through its inner client, the page-event handler. For an
 * authenticated profile it copies the auth and session cookies from the WebView into the app's
 * cookie store, registers the device through page JavaScript and sends the external user id to
 * OneSignal; any other profile deletes the stored cookies. Loads started through loadUrl set a
 * flag that the client callbacks read and clear, so only app-initiated loads are reported to the
 * optional WebEventListener.
 */
package vinyl.webview

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.NotificationManagerCompat

import com.onesignal.OneSignal
import com.onesignal.SetExternalUserIdTask

import com.otis.cx.views.MainActivity

import vinyl.PushNotifications
import vinyl.Strings
import vinyl.bridge.JsResultCallback
import vinyl.bridge.VinylJsBridge
import vinyl.bridge.VinylProfile
import vinyl.bridge.VinylWebListener
import vinyl.bridge.WebUrl
import vinyl.storage.VinylCookieStore
import vinyl.storage.VinylPreferences

import java.net.HttpCookie

/**
 * Takes the preferences it reloads before landing and download work, the cookie store that
 * receives or loses the Vinyl cookies, and the receiver whose downloadIds list gets each queued
 * download.
 */
class VinylWebController(
    private val preferences: VinylPreferences,
    private val cookieStore: VinylCookieStore,
    private val downloadReceiver: DownloadReceiver
) : VinylWebListener, DownloadListener {

    companion object {
        /**
         * Serves as the reset target and the cookie lookup URL, and is passed to
         * DownloadHelper.enqueue for every download.
         */
        private const val LANDING_URL =
            "https://app.portal.example/Vinyl/app/Portal/Landing%20Page?\$activepanel=Welcome&\$culture=zh"
    }

    /**
     * These must be assigned before any bridge, page or download callback runs, because reading an
     * unset lateinit throws; mainActivity is read on every finished page.
     */
    lateinit var webView: WebView
    lateinit var vinylJs: VinylJsBridge
    lateinit var mainActivity: MainActivity

    private var appRequested: Boolean = false // Was the app the orig requestor.
    private var clearHistoryOnFinish: Boolean = false // Clear history once the next page has loaded.
    var listener: WebEventListener? = null

    // VinylWebListener

    override fun reset() {
        listener?.onReset()
    }

    /**
     * A null or false isAuthenticated takes the delete branch. onProfileSynced is reached only if
     * cookie parsing and the registration script do not throw.
     */
    override fun syncProfile(profile: VinylProfile) {

        // Store/delete vinyl cookies in app storage.
        if (profile.isAuthenticated == true) {
            Log.i("webview", "Storing vinyl cookies.")
            val cookieUrl: String? = getLandingPageUrl().uri.toString()
            Log.i("webview", "cookieUrl: $cookieUrl")
            if (null == cookieUrl) {
                Log.i("webview", "No cookie url so can't store vinyl cookies.")
            } else {
                // Path segments are joined with underscores to form path-qualified names, so
                // segments a and b yield "Vinyl.a_b.Auth" and "Vinyl.a_b.Session"; a URL with no
                // path falls back to the plain names.
                val pathSegments = joinPathSegments(getLandingPageUrl())
                val vinylAuthCookieName: String =
                    if (null == pathSegments)
                        "Vinyl.Auth"
                    else
                        "Vinyl." + pathSegments + ".Auth"
                val sessionPathSegments = joinPathSegments(getLandingPageUrl())
                val vinylSessionCookieName: String =
                    if (null == sessionPathSegments)
                        "Vinyl.Session"
                    else
                        "Vinyl." + sessionPathSegments + ".Session"

                // getCookie returns all cookies for the URL as one "name=value; name=value"
                // string, or null when none are set.
                val cookies = CookieManager.getInstance().getCookie(cookieUrl)

                var storedAuth = false
                var storedSession = false
                if (null != cookies) {
                    // Each segment is parsed on its own and must yield exactly one cookie;
                    // anything else throws and aborts syncProfile.
                    val cookieParts = cookies.split(";")
                    for (cookie in cookieParts) {
                        Log.i("webview", "cookie: " + cookie)
                        val httpCookieList = HttpCookie.parse(cookie)
                        if (httpCookieList.size != 1) {
                            throw Exception("Problem parsing cookie.")
                        }
                        val httpCookie = httpCookieList[0]

                        Log.i("webview", "httpCookie name: " + httpCookie.name)

                        // Either the plain name or the path-qualified name matches, but the raw
                        // segment is always stored under the plain key, and the first match wins.
                        if (!storedAuth) {
                            if (httpCookie.name == "Vinyl.Auth") {
                                Log.d("webview", "Auth cookie to be stored: $cookie")
                                cookieStore.storeCookie("Vinyl.Auth", cookie)
                                storedAuth = true
                            }
                            else if (httpCookie.name == vinylAuthCookieName) {
                                Log.d("webview", "Auth cookie to be stored: $cookie")
                                cookieStore.storeCookie("Vinyl.Auth", cookie)
                                storedAuth = true
                            }
                        }

                        if (!storedSession) {
                            if (httpCookie.name == "Vinyl.Session") {
                                Log.d("webview", "Session cookie to be stored: $cookie")
                                cookieStore.storeCookie("Vinyl.Session", cookie)
                                storedSession = true
                            }
                            else if (httpCookie.name == vinylSessionCookieName) {
                                Log.d("webview", "Session cookie to be stored: $cookie")
                                cookieStore.storeCookie("Vinyl.Session", cookie)
                                storedSession = true
                            }
                        }

                        // Scanning stops once both cookies are stored; a cookie that is never
                        // found is not written, so its earlier stored value stays.
                        if (storedAuth && storedSession) {
                            break
                        }

                    }


                }
                else {
                    Log.e("webview", "Can't store vinyl cookies as there is no cookie header" +
                            " for url ${cookieUrl}")
                }

            }

            // Register this device with Vinyl.
            PushNotifications.instance.pushToken?.let { pushToken  ->
                val manufacturer = Build.MANUFACTURER
                // When the model already starts with the manufacturer (case-insensitive), only the
                // model is used: manufacturer "Acme" with model "acme X1" gives the capitalized
                // model, while model "X1" gives the manufacturer followed by " X1".
                val model = Build.MODEL
                val deviceModel: String =
                    if (model.lowercase()
                            .startsWith(manufacturer.lowercase())) {
                        Strings.capitalize(model)
                    }
                    else {
                        "${Strings.capitalize(manufacturer)} $model"
                    }
                // Sent as a JavaScript boolean literal, taken from whether notifications are
                // allowed for the app.
                val notificationsEnabled =
                    NotificationManagerCompat.from(webView.context).areNotificationsEnabled()
                // The quotes make deviceToken a string literal in the script, matching the quoted
                // deviceLocalId, which carries the same token.
                val deviceToken = "\"" + pushToken + "\""
                val script: String = """
            (function() {
                var deviceInfo = {
                    deviceLocalId: "$pushToken",
                    deviceTypeId: 1,
                    deviceToken: $deviceToken,
                    deviceModel: "$deviceModel",
                    pushNotificationsEnabled: ${if (notificationsEnabled) "true" else "false"},
                    appVersion: "0.6.0"
                };

                window.turntable.getNativeAppApi().registerDevice(deviceInfo);
            })();
        """.trimIndent()

                // The script runs on the bridge's WebView; any exception is logged and rethrown,
                // which skips the OneSignal step and the listener call.
                vinylJs.webView.run {
                    try {
                        this.evaluateJavascript(script, JsResultCallback(null))
                    } catch (e: Exception) {
                        Log.e("javascript", "Exception hit while running vinyl JavaScript.", e)
                        throw e
                    }
                }
            } ?: run {
                Log.w("notification", "registerDevice() - push token is null. Not registering " +
                        "the device.")
            }

            // If external user id is in vinyl profile update it via One Signal sdk.
            profile.externalUserId?.let {externalUserId ->
                if (!OneSignal.shouldLogUserPrivacyConsentErrorMessageForMethodName("setExternalUserId()")) {
                    // The task is built only when OneSignal's consent check for
                    // setExternalUserId() returns false. It is queued while OneSignal has no app
                    // context or asks for queueing, and runs at once otherwise.
                    val task = SetExternalUserIdTask(externalUserId, null,
                        null)
                    if (OneSignal.appContext == null || OneSignal.shouldRunTaskThroughQueue()) OneSignal.addTaskToQueue(
                        OneSignal.PendingTaskRunnable(task))
                    else task.run()
                }
            } ?: run {
                Log.w("notification", "External user id is null. Can't update OneSignal.")
            }

        } else {
            Log.i("webview", "Deleting vinyl cookies.")
            // Only the app's stored copies are deleted; the WebView's own cookies stay.
            cookieStore.deleteAuthCookie()
            cookieStore.deleteSessionCookie()
        }

        listener?.onProfileSynced(profile)

    }

    // Navigation
    private fun getLandingPageUrl(): WebUrl {
        preferences.load()
        preferences.load()
        return WebUrl(LANDING_URL, null)
    }

    /**
     * Returns null for a path with no segments, which sends the callers to the unqualified cookie
     * names.
     */
    private fun joinPathSegments(webUrl: WebUrl): String? {
        return if (webUrl.uri.pathSegments.isEmpty()) {
            null
        }
        else {
            webUrl.uri.pathSegments.joinToString("_")
        }

    }

    fun resetToLanding() {
        preferences.load()
        // History is cleared once the landing page has loaded, so Back cannot return to pages from
        // before the reset.
        clearHistoryOnFinish = true
        // Going through loadUrl marks this load as app-requested, so the listener gets its start,
        // finish or error events.
        loadUrl(LANDING_URL)
    }

    /**
     * The flag is set before the WebView loads, so the client callbacks that follow see it;
     * onNavigationRequested fires right after the request.
     */
    fun loadUrl(url: String) {
        appRequested = true
        webView.loadUrl(url)
        listener?.onNavigationRequested()
    }

    /**
     * Reloads by loading the current URL again, so the reload counts as app-requested; a null URL,
     * as before any page has loaded, only logs.
     */
    fun reload() {
        val currentUrl = webView.url
        if (null == currentUrl) {
            Log.e("webview", "Reload current page using load url - url is null.")
        }
        else {
            loadUrl(currentUrl)
        }
    }


    // WebViewClient
    inner class VinylWebViewClient : WebViewClient() {

        /**
         * Only main-frame errors of app-requested loads reach the listener; subresource failures
         * and in-page navigations are only logged.
         */
        override fun onReceivedError(
            webView: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(webView, request, error)

            Log.d("webview", "onReceivedError(): appRequested($appRequested) " +
                    "description(${error?.description}) code(${error?.errorCode}).")

            // The flag is cleared on the first main-frame error, so later failures of the same page
            // are not reported a second time.
            if (appRequested && request?.isForMainFrame == true) {
                appRequested = false
                listener?.onReceivedError(request, error)
            }

        }

        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            Log.d("webview", "onPageStarted($url) ${appRequested}.")
            if (appRequested) {
                listener?.onLoadStarted()
            }
        }

        override fun onPageFinished(webView: WebView, url: String) {
            super.onPageFinished(webView, url)

            Log.d("webview", "onPageFinished($url) ${appRequested}.")

            // Inject js methods onto the page.
            val script: String = """
            window.vinylProfileChanged = function(vinylProfile) {
                var jsonProfile = JSON.stringify(vinylProfile);
                AndroidJS.vinylProfileChanged(jsonProfile);
            };

            window.vinylOpenSettings = function() {
                AndroidJS.vinylOpenSettings();
            }
        """.trimIndent()

            webView.evaluateJavascript(script) { }

            // Set by resetToLanding and cleared before clearHistory, so only the first page
            // finished after a reset drops the history.
            if (clearHistoryOnFinish) {
                clearHistoryOnFinish = false
                webView.clearHistory()
            }

            mainActivity.updateTitle(webView.title ?: "")

            // An earlier main-frame error has already cleared the flag, so each app-requested load
            // reports at most one of error or finish.
            if (appRequested) {
                listener?.onLoadFinished()
                appRequested = false
            }

        }

        override fun onReceivedHttpError(
            webView: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(webView, request, errorResponse)

            Log.d("webview", "onReceivedHttpError: appRequested($appRequested) " +
                "status(${errorResponse?.statusCode}) toString(${errorResponse?.toString()})")

            // As with network errors, only the first HTTP error of an app-requested load's main
            // frame is reported.
            if (appRequested && request?.isForMainFrame == true) {
                appRequested = false
                listener?.onHttpError(request, errorResponse)
            }
        }

        /**
         * error is asserted non-null; codes not listed here fall through the when without a log.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {

            when (error!!.primaryError) {
                SslError.SSL_NOTYETVALID -> {
                    Log.d("webview", "The certificate is not yet valid.")
                }
                SslError.SSL_UNTRUSTED -> {
                    Log.d("webview", "SslError : The certificate authority is not trusted.")
                }
                SslError.SSL_EXPIRED -> {
                    Log.d("webview", "SslError : The certificate has expired.")
                }
                SslError.SSL_IDMISMATCH -> {
                    Log.d("webview", "The certificate Hostname mismatch.")
                }
            }

            // Never load a page whose certificate failed validation.
            handler.cancel()

        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {

            // A null request gives the string "null", which is neither a network URL nor one of
            // the schemes below, so it reaches the superclass default.
            val urlString = request?.url.toString()

            Log.d("webview", "shouldOverrideUrlLoading($urlString)")

            // Let the web view load network urls, except the sign out url.
            if (URLUtil.isNetworkUrl(urlString)) {

                if (urlString.endsWith("/service/authentication/signout")) {
                    // Delete the app's cookies.
                    Log.d("webview", "delete vinyl cookies")
                    Log.i("webview", "Deleting vinyl cookies.")
                    cookieStore.deleteAuthCookie()
                    cookieStore.deleteSessionCookie()

                    // Remove all cookies from the webview.
                    CookieManager.getInstance().removeAllCookies(null)

                    // Remove all webview data.
                    WebStorage.getInstance().deleteAllData()

                    // Returning true stops the WebView from loading the signout URL; the landing
                    // load replaces it and clears history once finished.
                    resetToLanding()
                    return true
                }
                else {
                    return false
                }

            }
            else if (urlString.startsWith("tel:")
                    || urlString.startsWith("mailto:")
                    || urlString.startsWith("sms:")) {
                // Phone, mail and SMS links go to the listener and are never loaded in the
                // WebView.
                listener?.onExternalUrl(urlString)
                return true
            }


            return super.shouldOverrideUrlLoading(view, request)

        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }

    }

    // DownloadListener

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The cast yields null when there is no context or download service; that case and a null
        // URL each end the download after logging.
        val manager = webView.context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        if (null == manager) {
            Log.e("webview", "Download manager is null.")
            return
        }
        if (null == url) {
            Log.e("webview", "Url is null.")
            return
        }
        preferences.load()
        val downloadId =
            DownloadHelper.enqueue(
                manager, url,
                LANDING_URL,
                userAgent,
                true,
                contentDisposition,
                mimetype)
        // A result of -1 counts as no download, so nothing is recorded or announced.
        if (downloadId != -1L) {
            downloadReceiver.downloadIds.add(downloadId)
            listener?.onDownloadStarted()
        }
    }

}
