/*
 * Base for the Robolectric tests. Before each test, it keeps the activity's WebViewClient so tests
 * can call it directly. It also offers helpers that read the last loaded URL, run tasks posted to
 * the main looper and build fake WebResourceRequests.
 */
package com.otis.cx.views

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as its host does; the tests play the page's part. */
@RunWith(RobolectricTestRunner::class)
abstract class ActivityTest {

    /**
     * This is the URL the tests expect resetToLanding to load, with its escaped space and its
     * query included.
     */
    val landingUrl = "https://app.portal.example/Vinyl/app/Portal/Landing%20Page?\$activepanel=Welcome&\$culture=zh"

    lateinit var activity: MainActivity
    lateinit var client: WebViewClient

    @Before
    fun start() {
        // setup runs create, start and resume, so onCreate's first load has already happened when
        // a test begins.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        client = shadowOf(activity.webView).webViewClient
    }

    fun lastLoadedUrl(): String? = shadowOf(activity.webView).lastLoadedUrl

    /**
     * Runs tasks posted to the main looper, such as the bridge's webView.post calls, so that their
     * effects can be checked.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a fake request for the client; passing mainFrame false stands for a sub-resource such
     * as an icon.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
