/*
 * Lists login providers; Gson maps each to and from APP or GOOGLE.
 */
package app.messenger;

import com.google.gson.annotations.SerializedName;

public enum LoginProvider {
    @SerializedName("APP")
    APP,

    @SerializedName("GOOGLE")
    GOOGLE,

    ;
}
