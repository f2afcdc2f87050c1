/*
 * Serves as the ValueCallback for evaluateJavascript, turning the script's result text into a
 * Boolean for a Kotlin callback.
 */
package vinyl.bridge

import android.util.Log
import android.webkit.ValueCallback

/** Hands the callback true when the script's result is true, else false; with null it only logs. */
class JsResultCallback(private val callback: ((Boolean) -> Unit)?) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        Log.d("javascript", "Script result: $value")
        // The result arrives as JSON text, so only the exact text true counts; "false", a null
        // value or anything else gives false.
        callback?.invoke(value == "true")
    }
}
