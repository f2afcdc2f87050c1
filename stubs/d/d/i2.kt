// Stand-in for the push-notification service's SDK, under the name the app's code calls it by. The
// SDK and its service can't be had here: this does the SDK's local part only and sends nothing.
package d.d

import android.content.Context

import java.util.UUID

object i2 {

    /** The application context the SDK was started with; null before that. */
    var c_4: Context? = null

    /** The external user id set on the service. */
    var externalUserId: String? = null

    private val queue = ArrayDeque<Runnable>()

    /** True when the call must wait for the user's privacy consent; this stand-in asks for none. */
    fun F(methodName: String): Boolean = false

    /** True while earlier calls still wait in the queue. */
    fun G(): Boolean = queue.isNotEmpty()

    fun p(task: Runnable): Runnable = task

    fun d(pending: Runnable) {
        queue.addLast(pending)
    }

    /** Starts the SDK: runs the queued calls and returns this install's push token. */
    fun start(context: Context): String {
        c_4 = context
        while (queue.isNotEmpty()) queue.removeFirst().run()
        val preferences = context.getSharedPreferences("d.d.i2", Context.MODE_PRIVATE)
        return preferences.getString("pushToken", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("pushToken", it).apply() }
    }
}
