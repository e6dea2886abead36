/*
 * Wraps an optional CallbackStatus and message; both accessors fall back when either is null.
 */
package matrix.mobile.plugin.view

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

class ViewPluginException(val callbackStatus: CallbackStatus? = null, message: String? = null) : Exception(message) {

    fun getStatusModel(): CallbackStatusModel {
        return callbackStatus?.statusModel ?: CallbackStatus.UNKNOWN.statusModel
    }

    fun errorMessage(): String {
        // The explicit message wins over the status text, and the result is empty when both are
        // null.
        return message ?: callbackStatus?.errorMsg ?: ""
    }
}
