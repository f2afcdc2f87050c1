/*
 * Turns a WebView download into a DownloadManager request. It guesses the file name, copies the
 * page's Referer and User-Agent, optionally adds the WebView's cookies for the URL, and saves the
 * file to the public Downloads folder with a notification that stays after completion. A caller
 * can record the returned id and match it against the completion broadcast.
 */
package vinyl.webview

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil

/** Hands a download on to Android's DownloadManager. */
object DownloadHelper {

    /** Enqueues the download and returns its id, or -1 when the request can't be made. */
    fun enqueue(
        manager: DownloadManager,
        url: String,
        referer: String?,
        userAgent: String?,
        withCookies: Boolean,
        contentDisposition: String?,
        mimetype: String?
    ): Long {
        // The disposition "attachment; filename=report.pdf" gives the name report.pdf; without a
        // disposition, the name is taken from the URL and the MIME type.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = try {
            // Request accepts only http and https URIs and throws IllegalArgumentException for any
            // other scheme, such as a blob: URL. That case ends here with -1, and nothing is
            // enqueued.
            DownloadManager.Request(Uri.parse(url))
        } catch (e: IllegalArgumentException) {
            Log.e("download", "Can't download $url.", e)
            return -1
        }
        request.setTitle(fileName)
            .setMimeType(mimetype)
            .addRequestHeader("Referer", referer)
            .addRequestHeader("User-Agent", userAgent)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        if (withCookies) {
            // The cookies come from the WebView's CookieManager, so the download carries the same
            // session as the page.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
        }
        return manager.enqueue(request)
    }
}
