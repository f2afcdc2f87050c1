/*
 * Robolectric tests that call the AndroidJS bridge as the page would. They check that a profile
 * change copies or removes the Vinyl cookies in the preferences, registers the device with the
 * page through a script, and sets the push service's external user id. Because the bridge posts to
 * the WebView's thread, each call is followed by idle before anything is checked.
 */
package vinyl.bridge

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.webkit.CookieManager

import com.onesignal.OneSignal

import com.otis.cx.views.ActivityTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

import vinyl.PushNotifications

class VinylJsBridgeTest : ActivityTest() {

    /**
     * The bridge is fetched from the WebView on each use, so it is the very object that onCreate
     * added under AndroidJS.
     */
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("AndroidJS") as VinylJsBridge
    /**
     * This is the same preferences file that VinylPreferences opens.
     */
    private val stored: SharedPreferences get() = activity.getSharedPreferences("vinyl", Context.MODE_PRIVATE)

    private fun profileChanged(json: String) {
        bridge.vinylProfileChanged(json)
        idle()
    }

    private fun setCookies(vararg cookies: String) = cookies.forEach {
        CookieManager.getInstance().setCookie(landingUrl, it)
    }

    @Test
    fun signInStoresVinylCookies() {
        // Only Vinyl.Auth and Vinyl.Session are expected in the store; the cookie other=x is not
        // copied.
        setCookies("Vinyl.Auth=a", "other=x", "Vinyl.Session=s")
        profileChanged("""{"isAuthenticated":true}""")

        // The stored text is compared trimmed, so spaces around it do not matter.
        assertEquals("Vinyl.Auth=a", stored.getString("Vinyl.Auth", null)?.trim())
        assertEquals("Vinyl.Session=s", stored.getString("Vinyl.Session", null)?.trim())
    }

    @Test
    fun signOutDeletesVinylCookies() {
        stored.edit().putString("Vinyl.Auth", "Vinyl.Auth=a").putString("Vinyl.Session", "Vinyl.Session=s").commit()
        // Without isAuthenticated, the profile's flag is null, and the test expects both stored
        // cookies to be removed.
        profileChanged("""{"externalUserId":"u1"}""")

        assertNull(stored.getString("Vinyl.Auth", null))
        assertNull(stored.getString("Vinyl.Session", null))
    }

    @Test
    fun signInRegistersDeviceAndSetsExternalUserId() {
        // The maker is expected in capitalized form ahead of the model, giving the device model
        // Acme X1.
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("X1")
        // Notifications switched off must appear in the script as pushNotificationsEnabled: false.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        profileChanged("""{"isAuthenticated":true,"externalUserId":"u1"}""")

        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // The device token in the script must be the one that PushNotifications kept when it
        // started.
        assertTrue(script.contains("deviceToken: \"${PushNotifications.instance.pushToken}\""))
        assertTrue(script.contains("deviceModel: \"Acme X1\""))
        assertTrue(script.contains("pushNotificationsEnabled: false"))
        assertEquals("u1", OneSignal.externalUserId)
    }

    @Test
    fun noDeviceRegistrationWithoutPushToken() {
        // Without a push token, signing in must not evaluate any script.
        PushNotifications.instance.pushToken = null
        profileChanged("""{"isAuthenticated":true}""")

        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun openSettingsShowsThisAppsNotificationSettings() {
        bridge.vinylOpenSettings()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        // The extra carries this app's own package name.
        assertEquals("com.otis.cx", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun resetLoadsLandingAgain() {
        activity.webView.loadUrl("https://app.portal.example/Vinyl/app/Portal/Profile")
        bridge.reset()
        // idle runs the reset that the bridge posted, which loads the landing URL again.
        idle()

        assertEquals(landingUrl, lastLoadedUrl())
    }

    @Test
    fun routerCheckAnswersWhetherVinylRouterIsOnPage() {
        val answers = mutableListOf<Boolean>()
        bridge.checkRouter { answers.add(it) }
        val callback = shadowOf(activity.webView).lastEvaluatedJavascriptCallback
        // The callback is given two answers in turn, and JsResultCallback reports each one as a
        // Boolean.
        callback.onReceiveValue("true")
        callback.onReceiveValue("false")

        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun syncRules() {
        // The first matching cookie wins.
        setCookies("Vinyl.Auth=first")
        // A second Vinyl.Auth cookie is set for a different URL of the same site, and the one set
        // first for the landing URL must be the one stored.
        CookieManager.getInstance().setCookie("https://portal.example", "Vinyl.Auth=second")
        profileChanged("""{"isAuthenticated":true}""")
        assertEquals("Vinyl.Auth=first", stored.getString("Vinyl.Auth", null)?.trim())

        // A maker's name that starts the model is not prefixed again.
        ShadowBuild.setManufacturer("acme")
        // The model acme X1 already starts with the maker's name, so the expected model stays Acme
        // X1 rather than Acme acme X1.
        ShadowBuild.setModel("acme X1")
        profileChanged("""{"isAuthenticated":true}""")
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("deviceModel: \"Acme X1\""))

        // Text that is not a profile is dropped.
        profileChanged("not a profile")

        // A piece that is not one cookie aborts the sync.
        setCookies("broken")
        // A cookie without a name=value pair breaks the sync, and the error is expected to surface
        // when idle runs the posted task.
        assertThrows(Exception::class.java) { profileChanged("""{"isAuthenticated":true}""") }
    }
}
