/*
 * Robolectric tests of MainActivity that call the WebViewClient, the controller and the menu
 * directly, as the page and the system would. They check what reaches the WebView, the
 * preferences, the cookie jar, the DownloadManager shadow and the toasts. Toasts are read through
 * ShadowToast, so an assertNull on the latest toast means that none has been shown in this test.
 */
package com.otis.cx.views

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

import vinyl.bridge.VinylJsBridge

class MainActivityTest : ActivityTest() {

    /**
     * A host-lookup failure; its description is the exact text the error toast must show.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun startLoadsLandingAndTitleFollowsPage() {
        // onCreate alone must load the landing page, add the bridge under AndroidJS and show the
        // spinner.
        assertEquals(landingUrl, lastLoadedUrl())
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("AndroidJS") is VinylJsBridge)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)

        client.onPageFinished(activity.webView, landingUrl)

        assertEquals(activity.webView.title, activity.title)
        assertEquals(View.GONE, activity.progressBar.visibility)

        client.onPageFinished(WebView(activity), "about:blank") // a page with no title
        assertEquals("", activity.title)
    }

    @Test
    fun phoneLinkOpensDialer() {
        // A result of true means the client has taken the link, so the WebView must not load it
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+15550100")))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:+15550100", intent.dataString)
    }

    @Test
    fun onlyErrorsOfTheAppsOwnLoadAreReported() {
        // A sub-resource load: neither its HTTP error nor its network error may produce a toast.
        val favicon = request("https://app.portal.example/favicon.ico", mainFrame = false)
        client.onReceivedHttpError(activity.webView, favicon,
            WebResourceResponse("image/x-icon", "utf-8", 404, "Not Found", emptyMap(), null))
        client.onReceivedError(activity.webView, favicon, error)
        client.onPageFinished(activity.webView, landingUrl)
        assertNull(ShadowToast.getTextOfLatestToast())

        // A page that the WebView started on its own, without the controller, does not get its
        // errors shown either.
        client.onPageStarted(activity.webView, "https://app.portal.example/linked", null)
        client.onReceivedError(activity.webView, request("https://app.portal.example/linked"), error)
        assertNull(ShadowToast.getTextOfLatestToast())

        // Once the controller itself starts the landing load, the same error is shown and the
        // spinner is hidden.
        activity.controller.resetToLanding()
        client.onPageStarted(activity.webView, landingUrl, null)
        client.onReceivedError(activity.webView, request(landingUrl), error)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun signOutClearsCookiesAndLoadsLanding() {
        val preferences = activity.getSharedPreferences("vinyl", Context.MODE_PRIVATE)
        // commit writes synchronously, so the stored cookie is in place before the sign-out is
        // handled.
        preferences.edit().putString("Vinyl.Auth", "Vinyl.Auth=a").commit()
        CookieManager.getInstance().setCookie(landingUrl, "Vinyl.Auth=a")
        activity.webView.loadUrl("https://app.portal.example/Vinyl/app/Portal/Profile")

        val signOut = request("https://app.portal.example/Vinyl/service/authentication/signout")
        // Intercepting the sign-out link must remove the stored auth cookie, clear the WebView's
        // cookie for the site and load the landing page again.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, signOut))

        assertNull(preferences.getString("Vinyl.Auth", null))
        assertNull(CookieManager.getInstance().getCookie(landingUrl))
        assertEquals(landingUrl, lastLoadedUrl())
    }

    @Test
    fun sslErrorCancelsLoad() {
        // SslErrorHandler has no public constructor, so the shadow framework creates one whose
        // cancel call can be checked afterwards.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(activity.webView, handler,
            SslError(SslError.SSL_EXPIRED, null as SslCertificate?, landingUrl))
        // The client must cancel the load on a certificate error, never proceed with it.
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun backReturnsToPreviousPage() {
        // Robolectric's WebView keeps no history of its own: record both loads as a WebView would.
        shadowOf(activity.webView).pushEntryToHistory(landingUrl)
        activity.webView.loadUrl("https://app.portal.example/Vinyl/app/Portal/Profile")
        shadowOf(activity.webView).pushEntryToHistory("https://app.portal.example/Vinyl/app/Portal/Profile")

        // With two history entries, back returns to the landing page instead of closing the
        // activity.
        activity.onBackPressed()
        assertEquals(landingUrl, activity.webView.originalUrl)
    }

    @Test
    fun reloadLoadsCurrentPageAgain() {
        activity.webView.loadUrl("https://app.portal.example/Vinyl/app/Portal/Profile")
        client.onPageFinished(activity.webView, "https://app.portal.example/Vinyl/app/Portal/Profile")

        val menu = RoboMenu(activity)
        // The menu is built on a fake, and its only item, Reload, is clicked.
        activity.onCreateOptionsMenu(menu)
        (menu.getItem(0) as RoboMenuItem).click()

        // Reload must show the spinner again and load the same URL once more.
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        assertEquals("https://app.portal.example/Vinyl/app/Portal/Profile", lastLoadedUrl())
    }

    @Test
    fun downloadIsEnqueuedWithCookiesAndItsCompletionToasted() {
        val url = "https://app.portal.example/Vinyl/files/report.pdf"
        CookieManager.getInstance().setCookie(url, "Vinyl.Auth=a")
        // The content length of 100 is passed as a WebView would pass it, and the file name comes
        // from the disposition.
        activity.controller.onDownloadStart(url, "VinylAgent", "attachment; filename=report.pdf",
            "application/pdf", 100)

        val manager = activity.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        val id = 0L // Robolectric's first download id
        // The shadow gives the headers as name-value pairs, which are turned into a map for
        // lookup.
        val headers = shadowOf(shadowOf(manager).getRequest(id)).requestHeaders.associate { it.first to it.second }
        assertEquals("Vinyl.Auth=a", headers["Cookie"])
        assertEquals("VinylAgent", headers["User-Agent"])
        // The Referer is the page being shown, which here is still the landing page.
        assertEquals(landingUrl, headers["Referer"])
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())

        fun complete(downloadId: Long) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
            idle()
        }
        // An id that the app never enqueued gets no toast, so the latest toast is still the start
        // message.
        complete(id + 1)
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
        complete(id)
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())
        // The id was removed on its first broadcast, so a second broadcast shows nothing and the
        // count stays at two: one toast for the start and one for the completion.
        complete(id)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun blobDownloadRecordsNothing() {
        // A blob URL cannot be given to DownloadManager, so nothing is enqueued and no toast is
        // shown.
        activity.controller.onDownloadStart("blob:https://app.portal.example/1", "VinylAgent", null,
            "application/pdf", 100)

        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
