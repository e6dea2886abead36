/*
 * Gson maps toast JSON onto this class; message and time may be null.
 */
package matrix.mobile.plugin.view.model

import com.google.gson.annotations.SerializedName

data class ToastModel(
    @SerializedName("message")
    val message: String?,
    @SerializedName("time")
    val time: Int?
)
