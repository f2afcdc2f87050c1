/*
 * Each entry is a String in the shared preferences store. Stores and deletes are independent, and
 * removing a key that is absent changes nothing.
 */
package vinyl.storage

/** Keeps the Vinyl cookies' text in the app's preferences, under the cookie's name. */
class VinylCookieStore(private val preferences: VinylPreferences) {

    fun storeCookie(name: String, cookie: String) {
        // apply updates the in-memory preferences at once and writes them to disk later, so a read
        // straight afterwards already sees the change.
        preferences.load().edit().putString(name, cookie).apply()
    }

    fun deleteAuthCookie() {
        preferences.load().edit().remove("Vinyl.Auth").apply()
    }

    fun deleteSessionCookie() {
        preferences.load().edit().remove("Vinyl.Session").apply()
    }
}
