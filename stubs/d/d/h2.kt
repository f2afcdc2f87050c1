// Stand-in for the push-notification SDK's task that sets the external user id, under the name the
// app's code calls it by. It sets the id in the i2 stand-in; nothing is sent.
package d.d

class h2(
    private val externalUserId: String,
    authHash: String?,
    private val callback: Runnable?
) : Runnable {

    override fun run() {
        i2.externalUserId = externalUserId
        callback?.run()
    }
}
