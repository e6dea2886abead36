/*
 * Turns requests from the web page into native Android feedback: toasts, snackbars and system
 * notifications. execute stores the action, the raw JSON arguments and the callback, then picks a
 * branch by action name. The toast and snackbar branches parse their arguments with Gson on the IO
 * dispatcher inside matrixMobileScope, and every branch reports success or an error through the
 * stored callback. showNotification puts the notification's script in a broadcast intent and keeps
 * a weak reference to the WebView, which evaluateScript runs scripts on. After a granted
 * permission request, onRequestPermissionResult replays the last stored call, so execute must have
 * run first.
 */
package matrix.mobile.plugin.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.plugin.view.model.NotificationModel
import matrix.mobile.plugin.view.model.SnackModel
import matrix.mobile.plugin.view.model.ToastModel
import matrix.mobile.plugin.view.receiver.ViewPluginReceiver
import matrix.mobile.utils.launchSafety
import matrix.mobile.utils.WLog
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.PermissionHelper

class ViewPlugin : MatrixMobilePlugin() {
    /**
     * These three fields are set by each execute call and read later by showNotification,
     * handleException and the permission replay. Reading them before any execute throws
     * UninitializedPropertyAccessException, and a later execute overwrites them for earlier work
     * that is still pending.
     */
    private lateinit var mAction: String
    private lateinit var mRawArgs: String
    private lateinit var mCallbackContext: CallbackContext

    companion object {

        private const val TAG = "ViewPlugin"
        private const val REQUEST_CODE_NOTIFICATION = 2000
        /**
         * Shared across instances and set only while it is null, so the first WebView stored stays
         * until onDestroy clears it. The weak reference lets a destroyed WebView be collected.
         */
        private var notificationWebView: WeakReference<WebView>? = null

        object Action {
            const val TOAST = "toast"
            const val SNACK_BAR = "snackBar"
            const val NOTIFICATION = "notification"
        }

        /**
         * Does nothing when no WebView is stored or it has been collected, and the script's result
         * is ignored because the callback is null.
         */
        fun evaluateScript(script: String) {
            notificationWebView?.get()?.evaluateJavascript(script, null)
        }
    }

    /**
     * Returns true at once if POST_NOTIFICATIONS is granted. Otherwise it starts a request under
     * REQUEST_CODE_NOTIFICATION and returns false, and the answer arrives in
     * onRequestPermissionResult.
     */
    internal fun checkAndroid13NotificationPermission(): Boolean {
        val permissionList = arrayOf(
            Manifest.permission.POST_NOTIFICATIONS,
        )

        return if (PermissionHelper.hasPermission(this, permissionList[0])) {
            true
        } else {
            PermissionHelper.requestPermissions(this, REQUEST_CODE_NOTIFICATION, permissionList)
            false
        }
    }

    /**
     * Builds a notification with an empty title or text when those are null. Tapping it sends a
     * broadcast to ViewPluginReceiver carrying the action script. The fixed request code 5001 with
     * FLAG_UPDATE_CURRENT means each call replaces the script extra of the same pending intent,
     * and notify id 0 replaces the notification shown before. Disabled notifications raise
     * ViewPluginException, which the caller must handle.
     */
    @SuppressLint("NewApi")
    internal fun showNotification(model: NotificationModel) {

        val channelId = "channel_matrix_plugin" // The id of the channel.

        val builder = NotificationCompat.Builder(pluginActivity, channelId)
            .setContentTitle(model.title ?: "")
            .setContentText(model.message ?: "")
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(getResourceID("logo", "mipmap"))
            .setAutoCancel(true)

        val script = model.action ?: ""

        WLog.d(TAG, "NOTIFICATION action script = $script")

        if (script.isNotEmpty() && notificationWebView == null) {
            notificationWebView = WeakReference(webView)
        }

        val intent = Intent(pluginActivity, ViewPluginReceiver::class.java).apply {
            action = ViewPluginReceiver.ACTION_NOTIFICATION
            putExtra(ViewPluginReceiver.KEY_SCRIPT, script)

        }

        val requestCode = 5001
        // Android 12 (API 31) and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added there.
        val intentFlag = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
                )

        val pendingIntent: PendingIntent =
            PendingIntent.getBroadcast(
                pluginActivity,
                requestCode,
                intent,
                intentFlag
            )

        builder.setContentIntent(pendingIntent)

        val icon = model.icon
        if (icon != null) {
            var largeIcon: Bitmap? = null

            try {

                // Drops everything up to the first comma, such as a data URI prefix like
                // "data:image/png;base64,". With no comma, indexOf returns -1 and substring(0)
                // keeps the whole string. Bad Base64 throws IllegalArgumentException, and
                // undecodable bytes make decodeByteArray return null, so no large icon is set.
                val iconBase64String = icon.substring(icon.indexOf(",") + 1)
                val decodeString: ByteArray = Base64.decode(iconBase64String, Base64.DEFAULT)

                largeIcon = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.size)

            } catch (e: IllegalArgumentException) {
                WLog.e(TAG, e.message!!)
            }

            largeIcon?.let(builder::setLargeIcon)

        } else {
            WLog.e(TAG, "notification large icon is null")
        }


        val manager: NotificationManager =
            pluginActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // createNotificationChannel with an existing id doesn't create a duplicate, so calling it
        // on every notification is harmless.
        when (manager.areNotificationsEnabled()) {
            true -> {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Looks up the app name string resource by name and falls back to
                    // "Notification" if the lookup throws.
                    val name = try {
                        pluginActivity.resources.getString(getResourceID("MatrixMobileConfig_AppName", "string"))
                    } catch (e: Exception) {
                        WLog.e(e)
                        "Notification"
                    }

                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val channel = NotificationChannel(channelId, name, importance)

                    manager.createNotificationChannel(channel)
                }


                manager.notify(0, builder.build())

                mCallbackContext.success()
            }
            false -> {
                throw ViewPluginException(
                    CallbackStatus.NO_PERMISSION,
                    "Please turn on the notification settings of the app."
                )
            }
        }
    }

    /**
     * A ViewPluginException is reported with its own status and message. Any other throwable is
     * printed and reported as UNKNOWN with its toString text.
     */
    private fun handleException(cause: Throwable) {
        when (cause) {
            is ViewPluginException -> mCallbackContext.error(cause.getStatusModel(), cause.errorMessage())
            else -> {
                cause.printStackTrace()
                mCallbackContext.error(CallbackStatus.UNKNOWN, cause.toString())
            }
        }
    }

    /**
     * Always returns true. Results reach the web side asynchronously through callbackContext,
     * except for an unknown action, which is reported before returning.
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        mAction = action
        mRawArgs = rawArgs
        mCallbackContext = callbackContext
        when (action) {

            Action.NOTIFICATION -> {
                matrixMobileScope.launchSafety(
                    callback = ShowNotificationCallback(rawArgs, this),
                    error = {
                        handleException(cause = it)
                    }
                )
            }

            Action.TOAST -> {
                // Any failure in this branch is rewrapped as UNKNOWN, unlike SNACK_BAR, which
                // passes the throwable to handleException so a ViewPluginException keeps its own
                // status.
                matrixMobileScope.launchSafety(
                    callback = {

                        val model = withContext(Dispatchers.IO) {
                            // Fields missing from the JSON stay null, which is why message is
                            // checked next.
                            Gson().fromJson(rawArgs, ToastModel::class.java)
                        }

                        if (model.message == null) {
                            // Without a message the callback gets INVALID_PARAM and success is
                            // never called.
                            handleException(ViewPluginException(CallbackStatus.INVALID_PARAM))
                            return@launchSafety
                        }

                        Toast.makeText(
                            pluginActivity,
                            model.message,
                            model.time ?: Toast.LENGTH_SHORT
                        ).show()

                        callbackContext.success()
                    },
                    error = {
                        handleException(
                            ViewPluginException(CallbackStatus.UNKNOWN, it.toString())
                        )
                    }
                )
            }

            Action.SNACK_BAR -> {
                matrixMobileScope.launchSafety(
                    callback = {
                        val model = withContext(Dispatchers.IO) {
                            Gson().fromJson(rawArgs, SnackModel::class.java)
                        }

                        if (model.message == null) {
                            handleException(ViewPluginException(CallbackStatus.INVALID_PARAM))
                            return@launchSafety
                        }

                        val rootView = pluginActivity.findViewById<View>(android.R.id.content)

                        model.action?.let { action ->
                            Snackbar
                                .make(rootView, model.message, Snackbar.LENGTH_INDEFINITE)
                                .setAction(action.btnText)
                                {
                                    // A snackbar with an action uses LENGTH_INDEFINITE, so it
                                    // stays until dismissed. Its button runs onClickEvent in this
                                    // plugin's webView, not in the stored notification WebView,
                                    // and does nothing if onClickEvent is null.
                                    action.onClickEvent?.let { webView.evaluateJavascript(it, null) }
                                }
                                .show()
                        } ?: run {
                            // Only a time equal to Toast.LENGTH_LONG (1) gives a long snackbar.
                            // Any other value, including null or 0, gives a short one.
                            Snackbar
                                .make(
                                    rootView,
                                    model.message,
                                    if (model.time == Toast.LENGTH_LONG) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
                                )
                                .show()
                        }

                        callbackContext.success()
                    },
                    error = {
                        handleException(it)
                    }
                )
            }


            else -> {

                // Unknown actions are reported right away with the requested name in the message.
                handleException(
                    ViewPluginException(
                        CallbackStatus.NOT_DEFINED_ACTION,
                        "Request Action: $action"
                    )
                )
            }

        }

        // we always report operations here.
        return true
    }

    /**
     * Responses to other request codes are ignored. all returns true on an empty map, so an empty
     * result also triggers the replay of the stored action, arguments and callback.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
        super.onRequestPermissionResult(requestCode, permissions)
        if (requestCode != REQUEST_CODE_NOTIFICATION) return
        if (permissions.values.all { it }) {
            try {
                this.execute(mAction, mRawArgs, mCallbackContext)
            } catch (e: Exception) {
                // Exceptions thrown synchronously during the replay are reported through the
                // stored callback, not passed to the caller.
                handleException(e)
            }

        } else {
            handleException(ViewPluginException(CallbackStatus.NO_PERMISSION))
        }
    }

    /**
     * Clearing the shared reference makes evaluateScript do nothing once the plugin is destroyed.
     */
    override fun onDestroy() {
        notificationWebView = null
        super.onDestroy()
    }
}
