/*
 * Receives broadcasts and, for the notification action, hands the intent's script extra to
 * ViewPlugin.evaluateScript, logging the action, the script and any exception.
 */
package matrix.mobile.plugin.view.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import matrix.mobile.plugin.view.ViewPlugin
import matrix.mobile.utils.WLog

class ViewPluginReceiver : BroadcastReceiver() {

    companion object {

        private val TAG = ViewPluginReceiver::class.java.simpleName

        const val ACTION_NOTIFICATION = "matrix.mobile.plugin.action.notification"
        const val KEY_SCRIPT = "script"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        WLog.d(TAG, "action = " + intent?.action)
        // Any other action, or a null intent, is only logged and otherwise ignored.
        when (intent?.action) {
            ACTION_NOTIFICATION -> {
                // A missing extra becomes an empty string, so the check below skips evaluation.
                val script = intent?.getStringExtra(KEY_SCRIPT) ?: ""
                WLog.d(TAG, "Script = $script")
                if (script.isNotEmpty()) {
                    try {
                        // Exceptions are caught and logged so they do not propagate out of
                        // onReceive.
                        ViewPlugin.evaluateScript(script)
                    } catch (ex: Exception) {
                        WLog.e(TAG, ex.message ?: ex.toString())
                    }
                }
            }
        }
    }

}
