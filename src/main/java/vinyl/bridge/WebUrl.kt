/*
 * Parses a URL and, when a path is given, appends it as one encoded segment: a path "a b" adds
 * a%20b at the end, and any query is kept.
 */
package vinyl.bridge

import android.net.Uri

class WebUrl(url: String, path: String?) {

    val uri: Uri = Uri.parse(url).let { if (null == path) it else it.buildUpon().appendPath(path).build() }
}
