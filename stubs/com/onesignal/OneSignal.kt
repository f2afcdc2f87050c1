// Stand-in for the OneSignal push-notification SDK, with the members the app's code calls. The SDK's
// service can't be had here: this does the SDK's local part only and sends nothing.
package com.onesignal

import android.content.Context

import java.util.UUID

object OneSignal {

    /** The application context the SDK was started with; null before that. */
    var appContext: Context? = null

    /** The external user id set on the service. */
    var externalUserId: String? = null

    private val queue = ArrayDeque<Runnable>()

    /** True when the method needs the user's privacy consent and has none; this stand-in asks for none. */
    fun shouldLogUserPrivacyConsentErrorMessageForMethodName(methodName: String): Boolean = false

    /** True while earlier calls still wait in the queue. */
    fun shouldRunTaskThroughQueue(): Boolean = queue.isNotEmpty()

    fun addTaskToQueue(task: PendingTaskRunnable) {
        queue.addLast(task)
    }

    /** Starts the SDK: runs the queued calls and returns this install's push token. */
    fun start(context: Context): String {
        appContext = context
        while (queue.isNotEmpty()) queue.removeFirst().run()
        val preferences = context.getSharedPreferences("com.onesignal", Context.MODE_PRIVATE)
        // In this stub, the token is a random UUID saved in local preferences. The OneSignal SDK
        // instead takes its token from the device's push-service registration.
        return preferences.getString("pushToken", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("pushToken", it).apply() }
    }

    /** A call that waits in the queue until the SDK starts. */
    class PendingTaskRunnable(private val task: Runnable) : Runnable {

        override fun run() = task.run()
    }
}
