package matrix.mobile.plugin.view

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import matrix.mobile.view.core.CallbackContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The host's part, as the Matrix Mobile framework plays it: an activity whose content is a web view, and a
// ViewPlugin handed both, whose calls are answered while the main looper runs.
class PluginHost {
    /**
     * setup() drives the activity through create, start and resume, so it can take a content view
     * and request permissions.
     */
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val webView = WebView(activity).also(activity::setContentView)
    val plugin = ViewPlugin().also { it.pluginActivity = activity; it.webView = webView }
    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun execute(action: String, args: String, callback: CallbackContext = CallbackContext()) =
        answered(callback) { plugin.execute(action, args, callback) }

    // The user's answer to the plug-in's last permission request, handed on as the host does.
    fun answerPermission(callback: CallbackContext, granted: Boolean) = answered(callback) {
        // The request the plug-in just made; answerPermission expects one to exist.
        val request = shadowOf(activity).lastRequestedPermission
        // Only an allowed answer is granted, so a later check by the plug-in sees the permission
        // really held.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Every requested permission gets the same answer.
        plugin.onRequestPermissionResult(request.requestCode, request.requestedPermissions.associateWith { granted })
    }

    /**
     * Returns the script the web view last ran, or null if the tap ran none.
     */
    fun tap(notification: Notification): String? {
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), until a new result arrives or a new
     * permission request is made. It returns the callback even if neither happens.
     */
    private fun answered(callback: CallbackContext, call: () -> Unit): CallbackContext {
        val before = callback.results.size
        val asked = shadowOf(activity).lastRequestedPermission
        call()
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Compared by identity, so a repeated request for the same permission still ends the
            // wait.
            if (callback.results.size > before || shadowOf(activity).lastRequestedPermission !== asked) break
            Thread.sleep(10)
        }
        return callback
    }
}
