/*
 * Gson maps snackbar JSON arguments onto this class, including an optional nested action whose
 * button text is read from the buttonText key.
 */
package matrix.mobile.plugin.view.model

import com.google.gson.annotations.SerializedName

data class SnackModel(
    @SerializedName("message")
    val message: String?,
    @SerializedName("time")
    val time: Int?,
    @SerializedName("action")
    val action: ActionModel?
){
    data class ActionModel(
        @SerializedName("buttonText")
        val btnText: String?,
        @SerializedName("onClickEvent")
        val onClickEvent: String?
    )
}
