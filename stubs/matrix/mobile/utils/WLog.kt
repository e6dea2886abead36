// Stand-in for the Matrix Mobile host's logger, over android.util.Log.
package matrix.mobile.utils

import android.util.Log

object WLog {
    private const val TAG = "MatrixMobile"

    fun d(tag: String, msg: String) = Log.d(tag, msg)

    fun e(tag: String, msg: String) = Log.e(tag, msg)

    fun e(throwable: Throwable) = Log.e(TAG, throwable.message, throwable)
}
