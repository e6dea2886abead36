// Stand-in for the Matrix Mobile host's plug-in base class: only the members that ViewPlugin calls.
package matrix.mobile.base.plugin

import android.app.Activity
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import matrix.mobile.view.core.CallbackContext

abstract class MatrixMobilePlugin {
    lateinit var pluginActivity: Activity
    lateinit var webView: WebView
    val matrixMobileScope: CoroutineScope = MainScope()

    fun getResourceID(name: String, type: String): Int =
        pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}

    open fun onDestroy() {}
}
