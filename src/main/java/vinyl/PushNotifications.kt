/*
 * Holds the one shared instance, made only through the companion. Its token is null until start
 * runs and is replaced on each call to start.
 */
package vinyl

import android.content.Context

import com.onesignal.OneSignal

/** The app's side of the push service: starts it and keeps the token it gave this install. */
class PushNotifications private constructor() {

    var pushToken: String? = null

    fun start(context: Context) {
        // The application context is passed on, so the activity itself is not handed to the SDK.
        pushToken = OneSignal.start(context.applicationContext)
    }

    companion object {
        val instance = PushNotifications()
    }
}
