// Stand-in for the Matrix Mobile host's permission helper, handing on to androidx.core.
package matrix.mobile.view.core

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import matrix.mobile.base.plugin.MatrixMobilePlugin

object PermissionHelper {
    fun hasPermission(plugin: MatrixMobilePlugin, permission: String): Boolean =
        ContextCompat.checkSelfPermission(plugin.pluginActivity, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(plugin: MatrixMobilePlugin, requestCode: Int, permissions: Array<String>) =
        ActivityCompat.requestPermissions(plugin.pluginActivity, permissions, requestCode)
}
