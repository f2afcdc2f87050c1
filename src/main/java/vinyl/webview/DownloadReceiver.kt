/*
 * Listens for DownloadManager's completion broadcasts and checks each broadcast's id against a set
 * that the enqueuing code fills.
 */
package vinyl.webview

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/** Toasts when one of the downloads that VinylWebController recorded is complete. */
class DownloadReceiver : BroadcastReceiver() {

    val downloadIds = mutableSetOf<Long>()

    override fun onReceive(context: Context, intent: Intent) {
        // remove returns true only for a recorded id and takes that id out, so each download shows
        // its toast once. Downloads from other apps, or a broadcast without the id extra (which
        // reads as -1), are ignored unless that id was recorded.
        if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))) {
            Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show()
        }
    }
}
