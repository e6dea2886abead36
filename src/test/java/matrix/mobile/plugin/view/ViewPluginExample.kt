/*
 * Runs one plug-in call, chosen by the action and args system properties, against a PluginHost and
 * prints what a user would meet. Any permission the call asks for is allowed, then the callback
 * results, toast, snackbar and each posted notification are printed, with the snackbar button
 * pressed and each notification tapped to show the script the web view ran.
 */
package matrix.mobile.plugin.view

import android.app.Notification
import android.widget.TextView
import com.google.android.material.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The start: one call from the web page, with the host's part played by PluginHost, and what a user would see.
// mvn -B -q test -Dtest=ViewPluginExample -Daction=toast -Dargs='{"message":"Hello"}'
@RunWith(RobolectricTestRunner::class)
class ViewPluginExample {
    @Test
    fun run() {
        val host = PluginHost()
        // Without the properties the call is a toast with empty arguments.
        val callback = host.execute(System.getProperty("action", "toast"), System.getProperty("args", "{}"))
        // A call that asks for a permission leaves its callback empty until answered, so Allow is
        // given before the results are read.
        shadowOf(host.activity).lastRequestedPermission?.let {
            println("Asked for ${it.requestedPermissions.toList()}: Allow")
            host.answerPermission(callback, granted = true)
        }
        println("Callback: ${callback.results}")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        host.activity.findViewById<TextView>(R.id.snackbar_text)?.let { println("Snackbar: ${it.text}") }
        // A bar without a button still has this view but with empty text, so the check skips it.
        host.activity.findViewById<TextView>(R.id.snackbar_action)?.takeIf { it.text.isNotEmpty() }?.let {
            println("Snackbar button: ${it.text}")
            it.performClick()
            println("Web view ran: ${shadowOf(host.webView).lastEvaluatedJavascript}")
        }
        shadowOf(host.notificationManager).allNotifications.forEach {
            println("Notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}")
            println("Tapped, web view ran: ${host.tap(it)}")
        }
        host.plugin.onDestroy()
    }
}
