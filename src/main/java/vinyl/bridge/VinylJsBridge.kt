/*
 * Takes calls from the page's script. A profile change is parsed from JSON, and profile syncs and
 * resets are passed to the listener on the WebView's thread. Opening the notification settings
 * starts an activity directly. In the other direction, checkRouter evaluates a script in the page
 * and turns its text answer into a Boolean through JsResultCallback.
 */
package vinyl.bridge

import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONException
import org.json.JSONObject

/**
 * Added to the page as AndroidJS. Its methods are called on a JavaScript thread, so the listener is
 * called on the WebView's own thread through post.
 */
class VinylJsBridge(val webView: WebView, private val listener: VinylWebListener) {

    @JavascriptInterface
    fun vinylProfileChanged(json: String) {
        val profile = try {
            val jsonProfile = JSONObject(json)
            // isNull is true both for a missing key and for a JSON null, so both become null:
            // {"externalUserId":"u1"} gives VinylProfile(null, "u1"). getBoolean accepts a boolean
            // or the strings true and false, and throws JSONException for anything else.
            VinylProfile(
                if (jsonProfile.isNull("isAuthenticated")) null else jsonProfile.getBoolean("isAuthenticated"),
                if (jsonProfile.isNull("externalUserId")) null else jsonProfile.getString("externalUserId"))
        } catch (e: JSONException) {
            Log.e("javascript", "Not a vinyl profile: $json", e)
            // Text that is not a profile, such as "not a profile", is logged and dropped, and the
            // listener is not called.
            return
        }
        // Posts run in the order they were made, so resets and profile changes reach the listener
        // in the order the page sent them.
        webView.post { listener.syncProfile(profile) }
    }

    @JavascriptInterface
    fun vinylOpenSettings() {
        val context = webView.context
        // The settings screen reads the package extra to know which app's notification settings to
        // show.
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }

    @JavascriptInterface
    fun reset() {
        webView.post { listener.reset() }
    }

    /** Answers through the callback whether Vinyl's router API is on the page. */
    fun checkRouter(callback: (Boolean) -> Unit) {
        // The !! turns the lookup into a boolean, so the result text is always true or false. A
        // page without turntable gives false rather than a script error.
        webView.evaluateJavascript("!!(window.turntable && window.turntable.getNativeAppApi)",
            JsResultCallback(callback))
    }
}
