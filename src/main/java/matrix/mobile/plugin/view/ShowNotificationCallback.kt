package matrix.mobile.plugin.view

import android.os.Build
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import matrix.mobile.plugin.view.model.NotificationModel

// Shows a notification described by the JSON arguments; needs the notification permission on Android 13+.
internal class ShowNotificationCallback(
    private val rawArgs: String,
    private val plugin: ViewPlugin
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Gson gives null for empty input, so the model!! calls below then throw a
        // NullPointerException instead of reporting a bad parameter.
        val model = Gson().fromJson(rawArgs, NotificationModel::class.java)
        // From Android 13 posting needs the runtime notification permission; older versions post
        // straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(plugin.checkAndroid13NotificationPermission()){
                plugin.showNotification(model!!)
            }else{
                // asked for it: onRequestPermissionResult runs this again, or reports NO_PERMISSION
            }
        }else{
            plugin.showNotification(model!!)
        }
    }

}
