/*
 * Receives the page and navigation events that the web controller forwards when its own rules
 * allow.
 */
package vinyl.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import vinyl.bridge.VinylProfile

interface WebEventListener {

    // Vinyl JS reset.
    fun onReset()

    fun onProfileSynced(profile: VinylProfile)

    fun onNavigationRequested()

    fun onLoadStarted()

    /**
     * Sent only for the first main-frame error of an app-requested load.
     */
    fun onReceivedError(request: WebResourceRequest?, error: WebResourceError?)

    fun onHttpError(request: WebResourceRequest?, errorResponse: WebResourceResponse?)

    fun onLoadFinished()

    fun onExternalUrl(url: String)

    fun onDownloadStarted()
}
