/*
 * Tests the view plug-in through PluginHost: each test sends one action with JSON arguments, then
 * checks the callback's results alongside what Robolectric's shadows record, namely the latest
 * toast, the snackbar views in the activity, posted notifications, permission requests and the web
 * view's last evaluated script. Results are the "STATUS: message" strings the CallbackContext stub
 * builds, or "SUCCESS". Notification tests either grant POST_NOTIFICATIONS first, so the call
 * finishes at once, or answer the request through the host, which releases the waiting callback.
 */
package matrix.mobile.plugin.view

import android.Manifest
import android.app.Notification
import android.view.View
import android.widget.Toast
import android.widget.TextView
import com.google.android.material.R as MaterialR
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewPluginTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets its own activity, web
     * view and plug-in.
     */
    private val host = PluginHost()
    /**
     * A data URL whose image should become the notification's large icon.
     */
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII="

    /**
     * After this, tapAfterDestroyRunsNothing shows that taps run no script.
     */
    @After
    fun releaseWebView() = host.plugin.onDestroy()

    /**
     * Null when no bar is shown, which snackBarWithoutMessageIsInvalid relies on.
     */
    private fun snackText() =
        host.activity.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()

    // Material 1.4.0 times short and long bars alike on Android 10+, so the duration the bar was given is read.
    private fun snackDuration(): Int {
        // The text view sits in a content layout inside the bar's own layout, hence two parents
        // up.
        val layout = host.activity.findViewById<View>(MaterialR.id.snackbar_text).parent.parent
        // The field is declared on the layout class's superclass, and its listener belongs to the
        // bar.
        val listener = layout.javaClass.superclass.getDeclaredField("onAttachStateChangeListener")
            .apply { isAccessible = true }.get(layout)
        // Reads the listener's reference to its enclosing bar.
        val bar = listener.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(listener)
        return BaseTransientBottomBar::class.java.getDeclaredField("duration").apply { isAccessible = true }.getInt(bar)
    }

    /**
     * With the permission already granted no request is made, so execute returns holding the
     * result.
     */
    private fun grantNotifications() =
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Fails unless exactly one notification is posted, so in tapRunsEachNotificationsOwnScript the
     * second post must take the first one's place.
     */
    private fun posted(): Notification = shadowOf(host.notificationManager).allNotifications.single()

    @Test
    fun toastShowsMessageForItsTime() {
        // A time of 1 gives a long toast.
        assertEquals(listOf("SUCCESS"), host.execute("toast", """{"message":"Hello","time":1}""").results)
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun toastReportsMissingMessageAndBadJson() {
        // The missing message gives INVALID_PARAM, while unparseable text gives UNKNOWN with the
        // Gson exception; neither shows a toast.
        assertEquals(listOf("INVALID_PARAM: Invalid parameter."), host.execute("toast", "{}").results)
        val result = host.execute("toast", "not json").results.single()
        assertTrue(result, result.startsWith("UNKNOWN: com.google.gson.JsonSyntaxException"))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun snackBarShowsMessageLongForTimeOne() {
        assertEquals(listOf("SUCCESS"), host.execute("snackBar", """{"message":"Saved","time":1}""").results)
        assertEquals("Saved", snackText())
        assertEquals(Snackbar.LENGTH_LONG, snackDuration())
    }

    @Test
    fun snackBarIsShortForOtherTimes() {
        // Any time other than 1, here 0, gives a short bar.
        host.execute("snackBar", """{"message":"Saved","time":0}""")
        assertEquals(Snackbar.LENGTH_SHORT, snackDuration())
    }

    @Test
    fun snackBarActionStaysAndItsButtonRunsScript() {
        // A bar with an action is shown until dismissed.
        host.execute("snackBar", """{"message":"Deleted","action":{"buttonText":"Undo","onClickEvent":"undo()"}}""")
        assertEquals(Snackbar.LENGTH_INDEFINITE, snackDuration())
        val button = host.activity.findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals("Undo", button.text.toString())
        button.performClick()
        assertEquals("undo()", shadowOf(host.webView).lastEvaluatedJavascript)
    }

    @Test
    fun snackBarButtonWithoutScriptRunsNothing() {
        host.execute("snackBar", """{"message":"Deleted","action":{"buttonText":"OK"}}""")
        host.activity.findViewById<TextView>(MaterialR.id.snackbar_action).performClick()
        // Without onClickEvent the button evaluates nothing.
        assertNull(shadowOf(host.webView).lastEvaluatedJavascript)
    }

    @Test
    fun snackBarWithoutMessageIsInvalid() {
        assertEquals(listOf("INVALID_PARAM: Invalid parameter."), host.execute("snackBar", "{}").results)
        assertNull(snackText())
    }

    @Test
    fun notificationAsksForPermissionThenPostsWhenGranted() {
        // Until the request is answered the callback stays empty and nothing is posted.
        val callback = host.execute("notification", """{"title":"Hi","message":"There","icon":"$png"}""")
        assertTrue(callback.results.isEmpty())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(shadowOf(host.notificationManager).allNotifications.isEmpty())

        host.answerPermission(callback, granted = true)
        assertEquals(listOf("SUCCESS"), callback.results)
        val notification = posted()
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT))
        // R here is this package's own R, since Material's is imported under an alias.
        assertEquals(R.mipmap.logo, notification.smallIcon.resId)
        // The channel is named after the app name string.
        assertEquals(host.activity.getString(R.string.MatrixMobileConfig_AppName),
            host.notificationManager.getNotificationChannel(notification.channelId).name)
        assertNotNull(notification.getLargeIcon())
    }

    @Test
    fun notificationPermissionRefused() {
        val callback = host.execute("notification", """{"title":"Hi"}""")
        host.answerPermission(callback, granted = false)
        assertEquals(listOf("NO_PERMISSION: Permission denied."), callback.results)
        assertTrue(shadowOf(host.notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun notificationWithBadIconPostsWithoutIt() {
        grantNotifications()
        // An icon that cannot be decoded still lets the notification post, just without a large
        // icon.
        assertEquals(listOf("SUCCESS"), host.execute("notification", """{"title":"Hi","icon":"not base64!"}""").results)
        assertNull(posted().getLargeIcon())
    }

    @Test
    fun notificationsTurnedOff() {
        grantNotifications()
        // With permission granted but notifications turned off, the plug-in reports a message of
        // its own.
        shadowOf(host.notificationManager).setNotificationsEnabled(false)
        assertEquals(listOf("NO_PERMISSION: Please turn on the notification settings of the app."),
            host.execute("notification", """{"title":"Hi"}""").results)
    }

    @Test
    fun tapRunsEachNotificationsOwnScript() {
        grantNotifications()
        host.execute("notification", """{"title":"A","action":"a()"}""")
        // Each notification's tap runs the script from its own call, not the latest one.
        assertEquals("a()", host.tap(posted()))
        host.execute("notification", """{"title":"B","action":"b()"}""")
        assertEquals("b()", host.tap(posted()))
    }

    @Test
    fun tapAfterDestroyRunsNothing() {
        grantNotifications()
        host.execute("notification", """{"title":"A","action":"a()"}""")
        host.plugin.onDestroy()
        assertNull(host.tap(posted()))
    }

    @Test
    fun unknownActionIsNotDefined() {
        // The message names the requested action instead of the enum's "Action not defined."
        assertEquals(listOf("NOT_DEFINED_ACTION: Request Action: blink"), host.execute("blink", "{}").results)
    }
}
