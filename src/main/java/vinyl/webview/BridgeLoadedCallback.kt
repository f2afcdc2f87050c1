package vinyl.webview

import android.util.Log

/**
 * This is a Function1 object, so it can be passed where a (Boolean) -> Unit lambda is expected. It
 * only logs the result.
 */
object BridgeLoadedCallback: Function1<Boolean, Unit> {
    /**
     * Invoked after javascript bridge was bound to vinyl's router.
     * @param loaded Whether the bridge was loaded.
     */
    override fun invoke(loaded: Boolean) {
        if (loaded) {
            Log.d("notification", "Successfully loaded bridge with Vinyl router.")
        }
        else {
            Log.e("notification", "Failed to load bridge with Vinyl router.")
        }
    }
}
