/*
 * Gson maps these constants to and from the lowercase strings "route" and "geocode".
 */
package app.messenger;

import com.google.gson.annotations.SerializedName;

public enum RouteType {

    @SerializedName("route")
    ROUTE,
    @SerializedName("geocode")
    GEOCODE
}
