/*
 * Implemented by the controller that MainActivity passes to VinylJsBridge; the bridge calls it
 * only through webView.post.
 */
package vinyl.bridge

/** Receives what the page's Vinyl JS reports through VinylJsBridge. */
interface VinylWebListener {

    // Vinyl JS reset.
    fun reset()

    fun syncProfile(profile: VinylProfile)
}
