// Stand-in for the Matrix Mobile host's coroutine helper: launches callback and hands any throwable to error.
package matrix.mobile.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchSafety(callback: suspend CoroutineScope.() -> Unit, error: (Throwable) -> Unit) = launch {
    try {
        callback()
    } catch (e: Throwable) {
        error(e)
    }
}
