// Stand-in for the Matrix Mobile host's callback to the web page: it keeps each result for the caller to read.
package matrix.mobile.view.core

data class CallbackStatusModel(val status: String)

enum class CallbackStatus(val errorMsg: String) {
    UNKNOWN("Unknown error."),
    INVALID_PARAM("Invalid parameter."),
    NO_PERMISSION("Permission denied."),
    NOT_DEFINED_ACTION("Action not defined.");

    val statusModel get() = CallbackStatusModel(name)
}

class CallbackContext {
    val results = mutableListOf<String>()

    fun success() {
        results += "SUCCESS"
    }

    fun error(status: CallbackStatusModel, message: String) {
        results += "${status.status}: $message"
    }

    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)
}
