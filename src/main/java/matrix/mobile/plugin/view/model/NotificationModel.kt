/*
 * Gson maps notification JSON arguments onto this class, and any field whose key is absent stays
 * null.
 */
package matrix.mobile.plugin.view.model

import com.google.gson.annotations.SerializedName

data class NotificationModel(
    @SerializedName("title")
    val title: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("icon")
    val icon: String?,
    @SerializedName("action")
    val action: String?
)
