// Stand-in for the OneSignal SDK's task that sets the external user id, under a name that says what
// it does. It sets the id in the OneSignal stand-in; nothing is sent.
package com.onesignal

class SetExternalUserIdTask(
    private val externalUserId: String,
    authHash: String?,
    private val callback: Runnable?
) : Runnable {

    override fun run() {
        OneSignal.externalUserId = externalUserId
        callback?.run()
    }
}
