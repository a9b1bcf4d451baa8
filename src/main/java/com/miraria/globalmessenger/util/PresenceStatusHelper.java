/*
 * Enum of the presence statuses, each tied to a string and an icon resource, with lookup by
 * ordinal for statuses kept as numbers. fromOrdinal indexes values() directly, so declaration
 * order is the numeric code: logout is 0, available 1 and business_trip 9. Reordering or inserting
 * constants therefore changes what stored numbers mean.
 */
package com.miraria.globalmessenger.util;

import com.miraria.bravotalk.R;

/**
 * Represents the presence statuses that a user can show to other users.
 */
public enum PresenceStatusHelper
{
    logout(R.string.msg_status_logout, R.drawable.ic_status_logout),
    available(R.string.msg_status_available, R.drawable.bg_circle_online_status_default),
    away(R.string.msg_status_away, R.drawable.ic_status_away_small),
    busy(R.string.msg_status_dnd, R.drawable.ic_status_dnd_small),
    meeting(R.string.msg_status_meeting, R.drawable.ic_status_meeting_small),
    meal(R.string.msg_status_meal, R.drawable.ic_status_meal_small),
    phone(R.string.msg_status_phone, R.drawable.ic_status_phone_small),
    out(R.string.msg_status_out, R.drawable.ic_status_out_small),
    offline(R.string.msg_status_offline, R.drawable.ic_status_offline),
    business_trip(R.string.msg_status_bussiness_trip, R.drawable.ic_status_bussiness_trip_small),
    ;

    private final int iconResId;
    private static PresenceStatusHelper[] statusValues;

    /**
     * The string resource is accepted but not kept; only the icon id is stored.
     */
    PresenceStatusHelper(int ignoredStringResId, int iconResId)
    {
        this.iconResId = iconResId;
    }

    /**
     * Returns the resource ID of the icon associated with this PresenceStatus.
     *
     * @return the resource ID of the icon associated with this PresenceStatus.
     */
    public int getIconResId()
    {
        return iconResId;
    }

    @Override
    public String toString()
    {
        // Returns the constant name, such as business_trip, not the localized label.
        return name();
    }

    public static PresenceStatusHelper fromOrdinal(int ordinal)
    {
        // The array from values() is built once on first use and reused by later calls.
        if (statusValues == null) {
            statusValues = PresenceStatusHelper.values();
        }

        // An ordinal past the end, such as 10, falls back to available; a negative ordinal passes
        // this check and makes the array access throw.
        if (ordinal < statusValues.length){
            return statusValues[ordinal];
        }

        return PresenceStatusHelper.available;
    }
}
